/*
 * Drives the map view: initMap sets the tile API key from remote config and requests the map with
 * the saved style. Once the map is ready, it restores the saved zoom and position, forwards zoom
 * and pan gestures to a MapMoveListener, routes tile requests through TileHttpHandler, and creates
 * one data layer for contact markers and one for the device location. Until then peldeliaMap is
 * null and ready is false; moveTo parks its point and replays it once ready, while the direct
 * accessors need a ready map. Zoom and position persist in the "WAY" preferences, the style name
 * in the default preferences.
 */
package ca.lantebex.way.whereareyou.maps;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.ContactList;
import ca.lantebex.way.whereareyou.contacts.Position;
import ca.lantebex.way.whereareyou.util.GeoPoint;
import ca.lantebex.way.whereareyou.util.PermissionChecker;

import com.peldelia.android.core.PeldeliaManager;
import com.peldelia.android.graphics.FeaturePickListener;
import com.peldelia.android.graphics.MapFragment;
import com.peldelia.android.graphics.PeldeliaMap;
import com.peldelia.android.graphics.OnMapReadyCallback;
import com.peldelia.android.graphics.model.EaseType;
import com.peldelia.android.graphics.model.MapStyle;
import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.MapController;
import com.peldelia.tangram.MapData;
import com.peldelia.tangram.TouchInput;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class MapManager {

    @Inject
    public Application application;

    @Inject
    public GPSListener locationProvider;

    /**
     * Static and read by initMap without a null check, so it must hold a manager before initMap is
     * called.
     */
    public static RemoteConfigManager remoteConfigManager;

    /**
     * Null until onMapReady assigns it; saveState checks for that, but the plain accessors do not.
     */
    private PeldeliaMap peldeliaMap = null;
    /**
     * Set true only at the end of onMapReady, after the layers exist and markers are drawn; moveTo
     * uses it to choose between moving now and deferring.
     */
    private boolean ready = false;

    private MapMoveListener moveListener = null;

    /**
     * Both layers stay null until onMapReady, and refreshMarkers and onLocationChanged draw
     * nothing while they are.
     */
    private MapData friendLayer = null;
    private MapData locationLayer = null;

    private Map<Contact, Object> markerCache = new HashMap<>();

    private OsmTileSource tileSource = null;

    FeaturePickListener featurePickListener = new FeaturePickListener() {
        @Override
        public void onFeaturePick(Map<String, String> properties, float positionX, float positionY) {
            String msg = "hey" + positionX;
        }
    };

    /**
     * Latest point asked of moveTo before the map was ready; each early call overwrites it, and
     * onMapReady replays it once, animated, then clears it.
     */
    private GeoPoint pendingPosition = null;



    public MapManager() {
        WAYApplication.getComponent().inject(this);
    }

    public boolean isReady() {
        return ready;
    }

    public void initMap(MapFragment mapFragment, MapMoveListener moveListener) {
        this.moveListener = moveListener;

        // Get the API key from remote config
        String key = remoteConfigManager.getRemoteConfig().getString("tile_server_vector_key");
        // The key is set before getMapAsync below, so it is in place before the map is requested.
        PeldeliaManager.instance(application).setApiKey(key);

        Log.d("WAY", "Init map view");

        // getSavedStyle yields null if the stored name matches none of the known styles, and that
        // null is passed on as is.
        mapFragment.getMapAsync(getSavedStyle(), new OnMapReadyCallback() {
            @Override
            public void onMapReady(PeldeliaMap peldeliaMap) {
                // Stored first, since restoreState and the later calls go through this field.
                MapManager.this.peldeliaMap = peldeliaMap;

                // Restore the saved zoom and position
                restoreState();
                // Called once here so the listener sees the restored zoom before any gesture
                // happens.
                MapManager.this.moveListener.onZoomChanged();
                // Every scale step, pan and fling notifies the listener, and each of these
                // handlers returns false.
                peldeliaMap.setScaleResponder(new TouchInput.ScaleResponder() {
                    @Override
                    public boolean onScale(float x, float y, float scale, float velocity) {
                        MapManager.this.moveListener.onZoomChanged();
                        return false;
                    }
                });

                peldeliaMap.setPanResponder(new TouchInput.PanResponder() {
                    @Override
                    public boolean onPan(float startX, float startY, float endX, float endY) {
                        MapManager.this.moveListener.onPanChanged();
                        return false;
                    }

                    @Override
                    public boolean onFling(float posX, float posY, float velocityX, float velocityY) {
                        MapManager.this.moveListener.onPanChanged();
                        return false;
                    }
                });

                peldeliaMap.setTapResponder(new TouchInput.TapResponder() {
                    @Override
                    public boolean onSingleTapConfirmed(float x, float y) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(float x, float y) {
                        return true;
                    }
                });

                peldeliaMap.setLongPressResponder(new TouchInput.LongPressResponder() {
                    @Override
                    public void onLongPress(float x, float y) {
                    }
                });

                MapController mapController = peldeliaMap.getMapController();
                // Tile URLs from the map now go through TileHttpHandler, which serves stored tiles
                // before downloading.
                mapController.setHttpHandler(new TileHttpHandler(application));

                // Setup to draw markers later in the lifecycle
                friendLayer = mapController.addDataLayer("friend_locations");
                // Two layers keep the device marker apart from contact markers, so
                // onLocationChanged can clear and redraw only locationLayer.
                locationLayer = mapController.addDataLayer("current_location");
                peldeliaMap.setFeaturePickListener(featurePickListener);

                refreshMarkers();
                ready = true;
                // ready is set before replaying because moveTo would otherwise park the point
                // again instead of moving.
                if (pendingPosition != null) {
                    moveTo(pendingPosition);
                    pendingPosition = null;
                }

            }
        });
    }

    public void centerOn(Contact contact) {
        refreshMarkers();

        // Below zoom 14 the view jumps to zoom 16 and moves without animation; at 14 or more it
        // keeps the zoom and animates. Example: at zoom 10 the result is zoom 16, centred on the
        // contact at once.
        if (getZoom() < 14) {
            setZoom(16);
            moveTo(contact.getLastPosition().getLocation(), false);
        } else {
            moveTo(contact.getLastPosition().getLocation());
        }
    }

    /**
     * Animates viewport to a new position
     */
    public void moveTo(GeoPoint point) {
        moveTo(point, true);
    }

    public void moveTo(GeoPoint point, boolean animate) {
        // Before the map is ready the point is kept in pendingPosition and the animate flag is
        // dropped; onMapReady later replays it animated. A null point does nothing while ready,
        // and while not ready it clears any parked point.
        if (ready) {
            if (point != null) {
                if (animate) {
                    peldeliaMap.setPosition(point, 1000, EaseType.CUBIC);
                } else {
                    peldeliaMap.setPosition(point);
                }
            }
        } else {
            pendingPosition = point;
        }
    }

    /**
     * peldeliaMap is null until onMapReady runs, so this and the other direct accessors need a ready
     * map.
     */
    public float getZoom() {
        return peldeliaMap.getZoom();
    }

    /**
     * @param zoom zoom level
     */
    public void setZoom(float zoom) {
        peldeliaMap.setZoom(zoom);
    }

    public LngLat screenToLngLat(int screenX, int screenY) {
        LngLat lngLat = peldeliaMap.getMapController().screenPositionToLngLat(new PointF(screenX, screenY));
        // Brought back into -180..180 across the antimeridian: 190 becomes -170 and -190 becomes 170.
        lngLat.longitude -= 360d * Math.floor((lngLat.longitude + 180d) / 360d);
        return lngLat;
    }

    public GeoPoint getPosition() {
        return new GeoPoint(peldeliaMap.getPosition());
    }

    public void setPosition(LngLat lngLat) {
        peldeliaMap.setPosition(lngLat);
    }

    /**
     * The marker is redrawn from locationProvider.getLastLocation(), not from the given location,
     * and only once locationLayer exists.
     */
    public void onLocationChanged(Location location) {
        if (locationLayer != null) {
            locationLayer.clear();
            updateLocationMarker();
        }
    }

    public void saveState() {
        // Before onMapReady there is no map to read, so nothing is saved.
        if (peldeliaMap != null) {
            // These private "WAY" preferences hold zoom and position; the style name lives in the
            // default shared preferences instead.
            SharedPreferences prefs = application.getSharedPreferences("WAY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("zoom", getZoom());
            GeoPoint position = getPosition();
            // Brought back into -180..180 across the antimeridian: 190 becomes -170.
            position.longitude -= 360d * Math.floor((position.longitude + 180d) / 360d);
            Log.d("WAY", "save pos: " + position.latitude + ", " + position.longitude);
            // Stored as the ints from getLatitudeE6 and getLongitudeE6, under the same keys
            // restoreState reads back.
            editor.putInt("latitude", position.getLatitudeE6());
            editor.putInt("longitude", position.getLongitudeE6());
            editor.apply();
        }
    }

    private void restoreState() {
        SharedPreferences prefs = application.getSharedPreferences("WAY", Context.MODE_PRIVATE);
        // Without saved values the map opens at zoom 2 on the built-in default coordinates.
        float defaultZoom = 2f;
        setZoom(prefs.getFloat("zoom", defaultZoom));
        // GeoPoint takes longitude first here, as in updateLocationMarker.
        GeoPoint savedPosition = new GeoPoint(
                prefs.getInt("longitude", -28860122),
                prefs.getInt("latitude", 25324261));
        setPosition(savedPosition);
        Log.d("WAY", "restore pos: " + savedPosition.latitude + ", " + savedPosition.longitude);
    }

    public void setMapStyle(String styleName) {
        MapStyle style = createStyle(styleName);

        // An unknown name gives a null style: nothing is applied and nothing is saved, so the
        // previous style stays.
        if (style != null) {
            peldeliaMap.setStyle(style);

            SharedPreferences sharedPreferences
                    = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("mapStyle", styleName);
            editor.apply();
        }
    }

    private MapStyle getSavedStyle() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        // A missing preference falls back to "BubbleWrap"; TileHttpHandler reads the same key,
        // lowercased, to name an analytics event.
        String styleName = sharedPreferences.getString("mapStyle", "BubbleWrap");
        return createStyle(styleName);
    }

    private MapStyle createStyle(String styleName) {
        // Names match exactly and case-sensitively: "BubbleWrap", "Tron" and "Walkabout"; anything
        // else, such as "tron", returns null.
        if (styleName.equals("BubbleWrap")) return new BubbleWrapStyle();
        else if (styleName.equals("Tron")) return new TronMapStyle();
        else if (styleName.equals("Walkabout")) return new WalkaboutMapStyle();
        return null;
    }


    public void refreshMarkers() {
        // Contact markers are redrawn only with contacts permission and once friendLayer exists;
        // the location marker is redrawn regardless of that permission.
        if (PermissionChecker.hasPermissions(application, PermissionChecker.CONTACTS_PERMISSION)) {
            if (friendLayer != null) {
                friendLayer.clear();
                // Clearing first and then adding every contact rebuilds the layer, so a moved
                // contact leaves no old marker behind.
                for (Contact contact : ContactList.getInstance(application)) {
                    addMarker(contact);
                }
            }
        }
        if (locationLayer != null) {
            locationLayer.clear();
            updateLocationMarker();
        }
    }

    private void addMarker(Contact contact) {
        Position position = contact.getLastPosition();
        // Contacts without a last position get no marker.
        if (position != null) {
            Map<String, String> properties = new HashMap<>();
            properties.put("type", "point");
            // The initial is upper-cased, decomposed and stripped of accents, so "émile" gives
            // "E"; anything that is not then a single A to Z letter, such as "7" or a non-Latin
            // letter, becomes "Other".
            String initial = contact.getDisplayName().substring(0, 1).toUpperCase();
            initial = Normalizer.normalize(initial, Normalizer.Form.NFD);
            initial = initial.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            if (!initial.matches("^[A-Z]")) {
                initial = "Other";
            }
            // The sprite name joins colour and initial: if getColorName() returned "red" and the
            // initial is E, the sprite is "red-E".
            properties.put("sprite", contact.getColorName() + "-" + initial);

            friendLayer.addPoint(position.getLocation(), properties);
            // Each contact also gets an accuracy ring, sized by getAccuracy(), added as a polygon
            // with no properties.
            friendLayer.addPolygon(buildCircle(position.getLocation(),position.getAccuracy()),null);
        }
    }

    /**
     * Adds a marker for the current device location
     */
    private void updateLocationMarker() {
        Location location = locationProvider.getLastLocation();
        if (location != null) {
            Map<String, String> properties = new HashMap<>();
            properties.put("type", "point");
            properties.put("kind", "location");
            // Built from the provider's last fix; with no fix yet the layer stays empty.
            GeoPoint point = new GeoPoint(location.getLongitude(), location.getLatitude());
            locationLayer.addPoint(point, properties);
        }
    }

    /**
     * Build a ring to use as an area of uncertainty for the position of a contact
     */
    private List<List<LngLat>> buildCircle(GeoPoint centerPoint, float r) {
        List<LngLat> coordinates = new ArrayList<>();
        // n runs from 0 to 358, giving 359 points at 1-degree steps: n = 0 offsets by (r, 0), n =
        // 90 by about (0, r).
        for (int n = 0; n < 359; n++) {
            coordinates.add(centerPoint.offset(r*Math.cos(Math.toRadians(n)), r*Math.sin(Math.toRadians(n))));
        }
        // The first point is appended again to close the ring, for 360 points in all.
        coordinates.add(coordinates.get(0));
        List<List<LngLat>> geometry = new ArrayList<>();
        geometry.add(coordinates);
        return geometry;
    }

    public void setDebugFlag(MapController.DebugFlag flag, boolean enabled) {
        peldeliaMap.getMapController().setDebugFlag(flag, enabled);
    }

    /**
     * Interface for parent views to respond to map movement
     */
    public interface MapMoveListener {
        public void onZoomChanged();
        public void onPanChanged();
    }
}
