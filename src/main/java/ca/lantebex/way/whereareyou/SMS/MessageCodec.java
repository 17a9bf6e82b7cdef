package ca.lantebex.way.whereareyou.SMS;

import android.location.Location;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.contacts.Position;

import org.json.JSONException;
import org.json.JSONObject;

import javax.inject.Inject;

public class MessageCodec {

    @Inject
    public GPSListener gpsListener; // Inject members must be public

    public MessageCodec() {
        WAYApplication.getComponent().inject(this);
    }



    public String buildLocationRequest(int accuracyPreference) {
        String requestPart = "Where are you?";
        Location lastLocation = gpsListener.getLastLocation();
        JSONObject positionPart = null;

        if(lastLocation != null) {
            int remainingChars = 150 - (requestPart.length() + 1);  //+1 includes space between request and position data
            positionPart = new Position(lastLocation, gpsListener.getLocations(), accuracyPreference).toJson(remainingChars);
        }
        else
        {
            //If there is no last known position, put the accuracyPreference in the message so the response will have the same accuracy
            if(accuracyPreference != 25) {
                try {
                    positionPart = new JSONObject();
                    positionPart.put("d", accuracyPreference);
                } catch (Exception e) {
                }
            }
        }

        return  positionPart == null ? requestPart : requestPart + " " + positionPart;
    }

    public String buildLocationResponse(String incomingRequest, Location position) {

        String responsePart = "I'm here!";
        JSONObject positionPart = null;

        if (position != null) {
            int maxJsonChars = 150 - (responsePart.length() + 1);  //+1 includes space between response and position data
            int requestedAccuracy = parseRequestedAccuracy(incomingRequest);

            positionPart = new Position(position, gpsListener.getLocations(), requestedAccuracy)
                    .toJson(maxJsonChars);
            return responsePart + " " + positionPart.toString();
        } else {
            return "Don't know yet! (Waiting for GPS to lock.)";
        }
    }

    /**
     *
     * @param smsBody
     * @return null if no location information is found in smsBody
     */
    public Position parseLocation(String smsBody)
    {
        int jsonIndex = smsBody.indexOf("{\"c");
        if (jsonIndex >= 0) {
            //Parse JSON for lat and lng
            String jsonStr = smsBody.substring(jsonIndex);

            try {
                JSONObject json = new JSONObject(jsonStr);
                return new Position(json);
            }
            catch (JSONException e) {
            }
        }

        return null;
    }

    public int parseRequestedAccuracy(String smsBody) {
        int jsonIndex = smsBody.indexOf("{\"");
        if (jsonIndex >= 0) {
            //Parse JSON for the requested accuracy
            String jsonStr = smsBody.substring(jsonIndex);

            try {
                JSONObject json = new JSONObject(jsonStr);
                return json.optInt("d", 25);
            }
            catch (JSONException e) {
            }

        }

        return 25; //The default meter radius, which a request leaves out
    }

}
