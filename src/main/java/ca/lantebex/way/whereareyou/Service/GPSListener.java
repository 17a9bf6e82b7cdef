package ca.lantebex.way.whereareyou.Service;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.util.PermissionChecker;

import java.util.ArrayList;
import java.util.Vector;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the GPS provider once started, until no callback is registered and no GPS listener is
 * bound to WAYService; keeps every fix received, oldest first, and tells the registered callbacks of
 * each fix and of the provider being switched on or off.
 */
public class GPSListener implements LocationListener {

    @Inject
    public Application application;

    private final ArrayList<Location> locations = new ArrayList<>();

    private final Vector<GPSListenerCallback> callbacks = new Vector<>();

    /**
     * When updates were first requested; 0 while not listening.
     */
    private long listeningSince = 0;

    public GPSListener() {
        WAYApplication.getComponent().inject(this);
    }

    public interface GPSListenerCallback {
        void onPositionReceived();

        void onProviderEnabledChanged(boolean enabled);
    }

    /**
     * Registering also starts listening, so a registered callback gets fixes once location is
     * granted.
     */
    public void registerCallback(GPSListenerCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.addElement(callback);
        }
        startListening();
    }

    public void unregisterCallback(GPSListenerCallback callback) {
        callbacks.removeElement(callback);
        stopListening();
    }

    /**
     * Requests GPS updates on the main looper. Does nothing while already listening or without the
     * fine location permission.
     */
    public void startListening() {
        if (listeningSince == 0 && PermissionChecker.hasPermissions(application, PermissionChecker.FINE_LOCATION_PERMISSIONS)) {
            Log.i("WhereAreYou", "GPSListener.startListening");
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            listeningSince = System.currentTimeMillis();
        }
    }

    /**
     * Removes the GPS updates once no callback is registered and no GPS listener is bound to
     * WAYService, so the next start counts the listening time afresh.
     */
    public void stopListening() {
        if (listeningSince != 0 && callbacks.isEmpty() && !WAYService.hasGpsListeners()) {
            Log.i("WhereAreYou", "GPSListener.stopListening");
            getLocationManager().removeUpdates(this);
            listeningSince = 0;
        }
    }

    public boolean isGpsEnabled() {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Milliseconds since GPS updates were requested, or 0 while not listening.
     */
    public long getConnectedDuration() {
        return listeningSince == 0 ? 0 : System.currentTimeMillis() - listeningSince;
    }

    public Location getLastLocation() {
        synchronized (locations) {
            return locations.isEmpty() ? null : locations.get(locations.size() - 1);
        }
    }

    public ArrayList<Location> getLocations() {
        synchronized (locations) {
            return new ArrayList<>(locations);
        }
    }

    public int getLocationCount() {
        synchronized (locations) {
            return locations.size();
        }
    }

    public void clearLocations() {
        synchronized (locations) {
            locations.clear();
        }
    }

    /**
     * Keeps the fix history in the "WAY" preferences, so loadLocations can replay it.
     */
    public void saveLocations() {
        JSONArray json = new JSONArray();
        try {
            for (Location location : getLocations()) {
                json.put(new JSONObject()
                        .put("lat", location.getLatitude())
                        .put("lng", location.getLongitude())
                        .put("alt", location.getAltitude())
                        .put("acc", location.getAccuracy())
                        .put("speed", location.getSpeed())
                        .put("bearing", location.getBearing())
                        .put("time", location.getTime()));
            }
        } catch (JSONException e) {
            return;
        }
        application.getSharedPreferences("WAY", Context.MODE_PRIVATE).edit().putString("savedLocations", json.toString()).apply();
    }

    /**
     * Hands each saved fix to onLocationChanged, as if it had just been received.
     */
    public void loadLocations() {
        SharedPreferences prefs = application.getSharedPreferences("WAY", Context.MODE_PRIVATE);
        try {
            JSONArray json = new JSONArray(prefs.getString("savedLocations", "[]"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject saved = json.getJSONObject(i);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(saved.getDouble("lat"));
                location.setLongitude(saved.getDouble("lng"));
                location.setAltitude(saved.getDouble("alt"));
                location.setAccuracy((float) saved.getDouble("acc"));
                location.setSpeed((float) saved.getDouble("speed"));
                location.setBearing((float) saved.getDouble("bearing"));
                location.setTime(saved.getLong("time"));
                onLocationChanged(location);
            }
        } catch (JSONException e) {
            Log.e("WhereAreYou", "GPSListener.loadLocations: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (locations) {
            locations.add(location);
        }
        for (GPSListenerCallback callback : new ArrayList<>(callbacks)) {
            callback.onPositionReceived();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        for (GPSListenerCallback callback : new ArrayList<>(callbacks)) {
            callback.onProviderEnabledChanged(true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (GPSListenerCallback callback : new ArrayList<>(callbacks)) {
            callback.onProviderEnabledChanged(false);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private LocationManager getLocationManager() {
        return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }
}
