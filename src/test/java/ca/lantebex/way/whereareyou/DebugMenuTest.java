/*
 * Drives the toolbar's debug actions on a launched MainActivity and checks what they do to the GPS
 * info box, the location service, contacts, the map controller's debug flags, tile packs, offline
 * maps and the SMS sender. select fires each action by calling onOptionsItemSelected directly and
 * then running the main looper, so items hidden in the menu still run.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.maps.MapManager;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;

import com.peldelia.android.graphics.PeldeliaMap;
import com.peldelia.tangram.MapController;

import java.time.Duration;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    @After
    public void stopDrawerRefreshes() {
        AppTestSupport.stopDrawerRefreshes();
    }

    /** Hidden GPS actions save and replay the fixes, show them in the info box and give them to the first contact. */
    @Test
    public void gpsDebugActionsSaveReplayShowAndShareFixes() {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_mode", true).commit();
        Contact friend = AppTestSupport.addContact("Ann", "+15550001111");
        MainActivity activity = AppTestSupport.launch().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Index 0 is skipped; every other item must stay hidden even with debug mode on.
        for (int i = 1; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString(), menu.getItem(i).isVisible());
        }
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two fixes, then a save, then a third fix, so the saved set holds 2 while the live count
        // reaches 3.
        receive(gps, 45.5, -73.6, 10);
        receive(gps, 45.6, -73.7, 12);
        select(activity, menu, R.id.action_save_locations);
        receive(gps, 48.9, 2.4, 5);

        select(activity, menu, R.id.action_check_info_box);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingInfo).getVisibility());
        String info = ((TextView) activity.findViewById(R.id.floatingInfo2)).getText().toString();
        assertTrue(info, info.startsWith("GPS 48.9 2.4 Acc 5 ") && info.endsWith("(3)"));

        select(activity, menu, R.id.action_simulate_gps_location_received);
        // Replaying the saved fixes leaves the service with only those two, the last being 45.6,
        // -73.7 with accuracy 12.
        assertEquals(2, activity.locationService.getLocationCount());
        info = ((TextView) activity.findViewById(R.id.floatingInfo2)).getText().toString();
        assertTrue(info, info.startsWith("GPS 45.6 -73.7 Acc 12 ") && info.endsWith("(2)"));

        select(activity, menu, R.id.action_simulate_contact_position);
        // Ann, the only contact and so the first, gets that latest fix as her position.
        assertEquals(45.6, friend.getLastPosition().getLocation().latitude, 1e-9);
        assertEquals(-73.7, friend.getLastPosition().getLocation().longitude, 1e-9);

        select(activity, menu, R.id.action_check_info_box);
        // A second select toggles the box off, leaving it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.floatingInfo).getVisibility());
    }

    /** Hidden map actions toggle the debug flags, clear the tile packs, queue the base map and a test request. */
    @Test
    public void mapAndRequestDebugActions() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        MainActivity activity = AppTestSupport.launch().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // mapHelper and peldeliaMap are private, so they are read by reflection.
        MapManager map = AppTestSupport.field(activity, "mapHelper");
        MapController controller = AppTestSupport.<PeldeliaMap>field(map, "peldeliaMap").getMapController();

        // One action switches TILE_BOUNDS and TILE_INFOS together, and selecting it again clears
        // both; DRAW_ALL_LABELS has its own action.
        select(activity, menu, R.id.action_check_tile_bounds);
        assertTrue(controller.getDebugFlag(MapController.DebugFlag.TILE_BOUNDS));
        assertTrue(controller.getDebugFlag(MapController.DebugFlag.TILE_INFOS));
        select(activity, menu, R.id.action_check_all_labels);
        assertTrue(controller.getDebugFlag(MapController.DebugFlag.DRAW_ALL_LABELS));
        select(activity, menu, R.id.action_check_tile_bounds);
        assertFalse(controller.getDebugFlag(MapController.DebugFlag.TILE_BOUNDS));
        assertFalse(controller.getDebugFlag(MapController.DebugFlag.TILE_INFOS));

        activity.tilePackManager.addPurchasedTilePack("map_tiles_50_x", "payload", "token");
        select(activity, menu, R.id.action_clear_tilepacks);
        assertEquals(0, activity.tilePackManager.totalTileCount());
        // Clearing also rewrites the stored TilePacks preference to an empty list, not just the
        // in-memory count.
        assertEquals("{\"tilePacks\":[]}", app.getSharedPreferences("TilePacks", 0).getString("tilePacks", null));

        select(activity, menu, R.id.action_download_base_map);
        List<OfflineArea> areas = OfflineMapManager.getInstance(app).getMaps();
        // Each base-map request adds two areas named base_map with different tile sources. Their
        // downloads run off the main thread, so the test waits up to 10 s for each downloader
        // field to become null.
        assertEquals(2, areas.size());
        for (OfflineArea area : areas) {
            assertEquals("base_map", area.getName());
            AppTestSupport.waitFor(() -> AppTestSupport.field(area, "downloader") == null, 10000);
        }
        assertTrue(areas.get(0).getTileSource() != areas.get(1).getTileSource());
        select(activity, menu, R.id.action_download_base_map);
        // areas is not fetched again, so this relies on getMaps returning the manager's own list,
        // which is 4 long after the second request.
        assertEquals(4, areas.size());
        for (OfflineArea area : areas) {
            AppTestSupport.waitFor(() -> AppTestSupport.field(area, "downloader") == null, 10000);
        }

        select(activity, menu, R.id.action_refresh);
        assertEquals(1, activity.smsSender.pendingRequestCount());
        // Cancelling the sender's private timer keeps it from firing after the test ends.
        AppTestSupport.<Timer>field(activity.smsSender, "timer").cancel();
    }

    private static void receive(ShadowLocationManager gps, double lat, double lng, float accuracy) {
        // Advancing the paused main looper by 2 s moves SystemClock forward, so each fix's
        // elapsed-realtime stamp is 2 s after the previous one, and delayed work due by then runs
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        gps.simulateLocation(AppTestSupport.fix(lat, lng, accuracy));
        AppTestSupport.idle();
    }

    private static void select(MainActivity activity, Menu menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        AppTestSupport.idle();
    }
}
