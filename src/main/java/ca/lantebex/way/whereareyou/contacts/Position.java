/*
 * Holds one reported location of a contact, with accuracy, time, speed and bearing, plus a trail
 * of earlier points kept at least minDistance metres apart. It is built from an Android Location
 * and its path, or from the compact JSON form. toJson writes only coordinates, accuracy and time,
 * so a Position rebuilt from it has speed 0 and no trail. It also formats how long ago the fix was
 * taken.
 */
package ca.lantebex.way.whereareyou.contacts;

import android.location.Location;

import ca.lantebex.way.whereareyou.util.GeoPoint;
import ca.lantebex.way.whereareyou.geo.PolylineDecoder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Position {
    private final GeoPoint location;
    private float accuracy;
    private long time;
    private float speed;
    private int bearing;
    private final ArrayList<org.osmdroid.util.GeoPoint> pathPoints = new ArrayList<>();
    /**
     * Static and reassigned by every constructor, so the most recently built Position decides the
     * value halfMinDistance uses.
     */
    private static int minDistance = 25;  // minimal distance between plotted points, 25m by default
    private static int recentMinutes = 10;

    public Position (Location location, ArrayList<Location> path, int minDistance) {
        Position.minDistance = minDistance;
        this.location = new GeoPoint(location.getLongitude(), location.getLatitude());
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
        this.speed = location.getSpeed();
        this.bearing = (int)location.getBearing();
        Location last = location;

        // Starts at the second-to-last element and walks back in time; a point is kept when it is
        // at least minDistance from the last kept one, so with 10 m spacing and 25 m every third
        // point survives.
        for (int i = path.size() - 2; i >= 0; i--) {
            if (pathPoints.size() == 40) { // max positions on a path
                break;
            }

            Location loc = path.get(i);
            if (last.distanceTo(loc) >= minDistance) {
                pathPoints.add(new org.osmdroid.util.GeoPoint(loc.getLatitude(), loc.getLongitude(), loc.getAltitude()));
                last = loc;
            }
        }
    }

    public Position (Location location, ArrayList<Location> path) {
        this(location, path, 25);
    }

    public Position(JSONObject posJson) throws JSONException {
        String[] coords = posJson.getString("c").split(",");
        // c holds latitude,longitude in units of 1e-5 degrees; multiplying by 10 gives
        // microdegrees, so 123 becomes 1230.
        int lngE6 = Integer.parseInt(coords[1]) * 10;
        int latE6 = Integer.parseInt(coords[0]) * 10;
        this.location = new GeoPoint(lngE6, latE6);
        this.accuracy = (float) posJson.getDouble("a");
        this.time = posJson.getLong("t");
        this.speed = (float) posJson.optDouble("s", 0);
        this.bearing = posJson.optInt("b", 0);
        minDistance = posJson.optInt("d", 25);

        // l holds two encoded strings, latitude then longitude; an empty or missing value splits
        // into one part and leaves the trail empty.
        String[] encLatLng = posJson.optString("l").split(",");
        if (encLatLng.length == 2) {
            int[] i = {0,0};
            int[] coord = {0,0};
            do {
                for (int l = 0; l < 2; l++) {
                    char firstDigit = encLatLng[l].charAt(i[l]);
                    // A leading digit above 1 gives how many characters the value spans after it;
                    // otherwise one character is decoded. Each decoded value is scaled by half
                    // minDistance and added to a running offset from the main location.
                    int packets = Character.isDigit(firstDigit) ? Character.getNumericValue(firstDigit) : 1;
                    coord[l] += PolylineDecoder.decode(encLatLng[l], i[l] + (packets > 1 ? 1 : 0), packets) * (halfMinDistance());
                    i[l] += packets == 1 ? 1 : packets + 1;
                }
                pathPoints.add(new org.osmdroid.util.GeoPoint(location.getLatitudeE6() + coord[0], location.getLongitudeE6() + coord[1]));
            } while (i[0] != encLatLng[0].length());
        }
    }

    private int halfMinDistance() {
        // Integer division: 25 becomes 12.
        return minDistance / 2;
    }

    public JSONObject toJson() {
        return toJson(Integer.MAX_VALUE);
    }
    public JSONObject toJson(int maxChars) {
        JSONObject json = new JSONObject();
        try {
            int latE6 = location.getLatitudeE6();
            int lngE6 = location.getLongitudeE6();
            json.put("c", latE6 / 10 + "," + lngE6 / 10);   // compress coords to 5 decimal places ~1m precision
            json.put("a", (int)accuracy);
            json.put("t", time);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public long getTime() {
        return time;
    }

    public void updateTime() {
        time = System.currentTimeMillis();
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public long getAgeSeconds() {
        return (System.currentTimeMillis() - getTime()) / 1000;
    }

    public String getTimeAgoText() {
        return formatTimeAgo(getAgeSeconds(), getTime());
    }

    public static String formatTimeAgo(long seconds, long time) {
        DateFormat shortDate = new SimpleDateFormat("HH:mm");
        DateFormat longDate = new SimpleDateFormat("dd MMM");
        // Under a minute shows seconds, under recentMinutes minutes whole minutes, under 12 hours
        // (43200 s) the clock time, else day and month; 125 s gives 2 m.
        return seconds < 60 ? Long.toString(seconds) + " s" : seconds < 60 * recentMinutes ? Long.toString(seconds / 60) + " m" : seconds < 43200 ? shortDate.format(time) : longDate.format(time);
    }
}
