/*
 * Robolectric tests start MainActivity, open screens from its navigation drawer, and check what
 * each screen shows or hands back. The map styles test follows the whole round trip: the drawer
 * starts MapStylesActivity for a result with request code 2, a row click finishes it with the
 * style name as the result data, and feeding that result back to MainActivity must switch the map
 * scene and store the name under "mapStyle". The log test first creates log lines of several
 * kinds, then unlocks the hidden menu item with header taps and checks each row's tag and colours.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.Activities.AboutActivity;
import ca.lantebex.way.whereareyou.Activities.LogcatActivity;
import ca.lantebex.way.whereareyou.Activities.MapStylesActivity;
import ca.lantebex.way.whereareyou.logging.AppLog;
import ca.lantebex.way.whereareyou.maps.MapManager;
import ca.lantebex.way.whereareyou.maps.TileHttpHandler;
import ca.lantebex.way.whereareyou.maps.TronMapStyle;

import com.peldelia.android.graphics.PeldeliaMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Drawer -> Map styles -> Tron: the map loads the Tron scene and "mapStyle" keeps it. */
    @Test
    public void mapStylesPickAppliesAndKeepsTheStyle() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        MainActivity activity = AppTestSupport.launch().get();

        AppTestSupport.pickInDrawer(activity, R.id.nav_map_styles);
        // Robolectric records activities started for a result instead of launching them; the
        // request code is what MainActivity matches when the result comes back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapStylesActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);

        // The styles screen is built from the very intent MainActivity sent, so any extras in it
        // reach the screen.
        MapStylesActivity styles = Robolectric.buildActivity(MapStylesActivity.class, request.intent).setup().get();
        ListView list = styles.findViewById(R.id.map_styles_list_view);
        shadowOf(list).clickFirstItemContainingText("Tron");
        assertTrue(styles.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(styles).getResultCode());
        Intent data = shadowOf(styles).getResultIntent();
        // The chosen style comes back as the intent's data URI, which holds only the style name.
        assertEquals("Tron", data.getData().toString());

        // Hands the result to MainActivity the way the system would deliver onActivityResult.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        // The map helper and its map are private fields, read by reflection.
        MapManager map = AppTestSupport.field(activity, "mapHelper");
        PeldeliaMap peldeliaMap = AppTestSupport.field(map, "peldeliaMap");
        String tron = new TronMapStyle().getSceneFile();
        // The scene switch and the saved preference may land later, so both are polled for up to 5
        // s.
        AppTestSupport.waitFor(() -> tron.equals(peldeliaMap.getMapController().getSceneFile())
                && "Tron".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("mapStyle", null)), 5000);
    }

    /** Drawer -> About shows the app's name and version. */
    @Test
    public void aboutShowsNameAndVersion() {
        AppTestSupport.setUpPhone();
        MainActivity activity = AppTestSupport.launch().get();

        AppTestSupport.pickInDrawer(activity, R.id.nav_about);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Whizz 1.0", ((TextView) about.findViewById(R.id.about_text_view)).getText().toString());
    }

    /** Ten taps on the header icon show the log item; the log screen lists lines with colours and tags. */
    @Test
    public void tenHeaderTapsUnlockTheLogScreen() throws Exception {
        AppTestSupport.setUpPhone();
        MainActivity activity = AppTestSupport.launch().get();
        // An SMS, an error and a warning from another tag, and a tile request give the log screen
        // one line of each kind to check.
        AppTestSupport.receiveSms("+15550009999", "Hello");
        Log.e("OtherApp", "crashed");
        Log.w("OtherApp", "slow");
        // The local tile server on port 8765 answers this request, leaving an HTTP request line in
        // the log.
        TileHttpHandlerTest.fetch(new TileHttpHandler(activity.getApplication()), "http://localhost:8765/tiles/vector/v1/all/12/1209/1464.topojson");

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem logItem = menu.findItem(R.id.action_logcat_logs);
        View icon = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.app_icon_image_view);
        // Nine taps must leave the item hidden and the tenth must show it, pinning the threshold
        // at exactly ten.
        for (int i = 0; i < 9; i++) {
            icon.performClick();
        }
        assertFalse(logItem.isVisible());
        icon.performClick();
        assertTrue(logItem.isVisible());

        activity.onOptionsItemSelected(logItem);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogcatActivity.class.getName(), next.getComponent().getClassName());
        LogcatActivity logs = Robolectric.buildActivity(LogcatActivity.class, next).setup().get();
        ListView list = logs.findViewById(R.id.logcat_list_view);

        // Lines from this app, whatever their tag, get the light green background; the other tag's
        // error is pink and its warning orange, with no tag shown.
        assertRow(list, "WhereAreYou: MainActivity.onStart", "MainActivity", 0xFFE6EFE6);
        assertRow(list, "WhereAreYou: SmsReceiver.onReceive", "SMS", 0xFFE6EFE6);
        assertRow(list, "OtherApp: crashed", null, 0xFFFFCDCD);
        assertRow(list, "OtherApp: slow", null, 0xFFFFDDA0);
        // The tile line also carries a purple tag background, checked on the row returned here.
        View tileRow = assertRow(list, "WhereAreYou: 300 WAYHttpHandler TileRequest HTTP REQUEST", "Tiles", 0xFFE6EFE6);
        assertEquals(0xFF7E57C2, ((ColorDrawable) tileRow.findViewById(R.id.log_tag).getBackground()).getColor());
    }

    /**
     * Searches from the last entry backwards, so when a message repeats the newest line is the one
     * checked. The row view is built through the adapter just as the list would build it; no entry
     * starting with messageStart fails the test.
     */
    private static View assertRow(ListView list, String messageStart, String tag, int colour) {
        ListAdapter adapter = list.getAdapter();
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (((AppLog.Entry) adapter.getItem(i)).getMessage().startsWith(messageStart)) {
                View row = adapter.getView(i, null, list);
                TextView tagView = row.findViewById(R.id.log_tag);
                // A null tag means the tag view must be GONE, not merely blank.
                if (tag == null) {
                    assertEquals(View.GONE, tagView.getVisibility());
                } else {
                    assertEquals(View.VISIBLE, tagView.getVisibility());
                    assertEquals(tag, tagView.getText().toString());
                }
                assertEquals(colour, ((ColorDrawable) row.findViewById(R.id.log_item).getBackground()).getColor());
                return row;
            }
        }
        throw new AssertionError(messageStart + " not listed");
    }
}
