/*
 * One Robolectric test launches MainActivity with a saved map camera in the "WAY" preferences,
 * checks that the main views, the map fragment and three notification channels exist, that the
 * saved zoom and position are restored, and that pausing and stopping write the changed camera
 * back. Latitude and longitude are stored as integers in millionths of a degree, so 45500000 reads
 * as 45.5.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import ca.lantebex.way.whereareyou.maps.MapManager;

import com.peldelia.android.graphics.MapView;
import com.peldelia.tangram.LngLat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMapScreenRestoresTheMapAndSavesItOnStop() {
        Application app = AppTestSupport.setUpPhone();
        SharedPreferences way = app.getSharedPreferences("WAY", 0);
        // commit writes before launch, so the activity reads these values as it starts.
        way.edit().putFloat("zoom", 7f).putInt("latitude", 45500000).putInt("longitude", -73600000).commit();

        ActivityController<MainActivity> controller = AppTestSupport.launch();
        MainActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.fab));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView() instanceof MapView);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("FOREGROUND_CHANNEL"));
        assertNotNull(notifications.getNotificationChannel("OFFLINE_MAP_DOWNLOAD_CHANNEL"));
        assertNotNull(notifications.getNotificationChannel("SMS_POSITION_REQUESTS_CHANNEL"));

        MapManager map = AppTestSupport.field(activity, "mapHelper");
        assertTrue(map.isReady());
        assertEquals(7f, map.getZoom(), 0);
        assertEquals(45.5, map.getPosition().latitude, 1e-6);
        assertEquals(-73.6, map.getPosition().longitude, 1e-6);

        map.setZoom(12f);
        // LngLat takes longitude first: longitude 2.35, latitude 48.85.
        map.setPosition(new LngLat(2.35, 48.85));
        // Pause and stop are enough to save; no finish or destroy is needed.
        controller.pause().stop();

        assertEquals(12f, way.getFloat("zoom", 0), 0);
        // Saved at the same millionths scale: 48.85 becomes 48850000 and 2.35 becomes 2350000.
        assertEquals(48850000, way.getInt("latitude", 0));
        assertEquals(2350000, way.getInt("longitude", 0));
    }
}
