/*
 * Robolectric tests that drive the OfflineAreas activity through its storage-permission snackbar,
 * the FAB download dialog, row and long-press actions, the purchase menu and billing results. They
 * also drive OfflineMapManager and OfflineArea directly. Areas are SQLite files in external
 * storage whose names start with "t3 ", and tearDown removes them. The local tile server on the
 * test port supplies downloaded tiles. Tests stop it to hold a download at 0%, and tearDown starts
 * it again. Tests that reach the activity's tile pack manager store it in packs so that tearDown
 * can cancel its sync timer.
 */
package ca.lantebex.way.whereareyou;

import static ca.lantebex.way.whereareyou.OfflineTestSupport.areaFile;
import static ca.lantebex.way.whereareyou.OfflineTestSupport.makeArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.Activities.OfflineAreas;
import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager.MapSource;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

import java.io.File;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tileserver.LocalTileServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineAreasTest {

    // A view at zoom 16 inside one zoom-16 tile: one tile per zoom from 5 to 16.
    private static final double N = 45.5035, W = -73.5690, S = 45.5025, E = -73.5670;

    /**
     * Stays null in tests that never read the activity's tilePackManager, so tearDown skips the
     * timer for them.
     */
    private PurchasedTilePacks packs;

    @After
    public void tearDown() {
        // A test may end with the tile server stopped, so it is started again before the next
        // test.
        LocalTileServer.start(AppTestSupport.TILE_SERVER_PORT);
        // syncTimer is read by reflection and cancelled, so the timer's thread does not outlive
        // the test that created the pack manager.
        if (packs != null && AppTestSupport.field(packs, "syncTimer") != null) {
            ((Timer) AppTestSupport.field(packs, "syncTimer")).cancel();
        }
        // listFiles returns null when the vector map folder does not exist, hence the empty array.
        // Only names with the "t3 " prefix are deleted, so other files in that folder are left
        // alone.
        File[] files = OfflineMapManager.getMapFile(MapSource.peldelia_vector.name()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith("t3 ")) {
                f.delete();
            }
        }
    }

    /** Without storage access the snackbar asks for it; once granted, the areas in external storage are listed. */
    @Test
    public void storageSnackbarThenAreasInStorageAreListed() {
        AppTestSupport.setUpPhone();
        makeArea("t3 Listed");
        // Storage permission has not been granted yet, so the activity opens with its snackbar
        // instead of the list.
        OfflineAreas activity = open(16, N, W, S, E);

        assertEquals("To use offline areas access to the device storage is required.", text(activity.getWindow().getDecorView(), R.id.snackbar_text));
        ListView list = activity.findViewById(R.id.offlineAreasListView);

        // The snackbar action raises the permission prompt. answerPermissionPrompt grants it and
        // returns the request, whose code is 6, and the list then loads.
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(6, AppTestSupport.answerPermissionPrompt(activity, true).requestCode);

        // Exactly one row, because makeArea wrote one area file.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("t3 Listed", text(row, R.id.offline_area_name));
        // The single tile that makeArea stored shows as "1 tiles", and a finished area shows its
        // delete button.
        assertEquals("1 tiles", text(row, R.id.offline_area_download_percentage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.offline_area_delete).getVisibility());
    }

    /** FAB -> download dialog -> purchase offer, name checks, download into the area's file using purchased tiles, with notifications. */
    @Test
    public void downloadDialogDownloadsTheAreaWithPurchasedTiles() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        makeArea("t3 Existing");
        OfflineAreas activity = open(16, N, W, S, E);
        // The pack manager is taken from the activity by reflection so purchased packs can be
        // added and counted.
        packs = AppTestSupport.field(activity, "tilePackManager");

        Button ok = fab(activity);
        // The view spans one tile per zoom from 5 to 16, so 16 - 5 + 1 = 12 tiles are needed. With
        // no packs bought, 0 tiles remain.
        assertEquals("12", text(ok.getRootView(), R.id.download_offline_area_tile_count_text_view));
        assertEquals("0", text(ok.getRootView(), R.id.download_offline_area_tiles_remaining_text_view));
        // With no tiles left, the positive button offers a purchase and opens the pack dialog
        // instead of downloading.
        assertEquals("Purchase Map Tiles", ok.getText().toString());
        ok.performClick();
        AppTestSupport.idle();
        assertEquals("Purchase a tile pack", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        packs.syncDelay = 3600000;
        // The map_tiles_1000_1 pack raises the remaining tiles to 1000, so the button now reads
        // Download and the name field is checked.
        packs.addPurchasedTilePack("map_tiles_1000_1", "t3-payload-download", "t3-token-download");
        ok = fab(activity);
        assertEquals("1000", text(ok.getRootView(), R.id.download_offline_area_tiles_remaining_text_view));
        assertEquals("Download", ok.getText().toString());
        TextView name = ok.getRootView().findViewById(R.id.offline_area_name);
        // The checks run in this order: an empty name toasts, a name equal to an existing area in
        // any letter case toasts, and the dialog stays open after each. Only a new name closes it
        // and starts the download.
        ok.performClick();
        assertEquals("Area name cannot be empty", ShadowToast.getTextOfLatestToast());
        name.setText("T3 EXISTING");
        ok.performClick();
        assertEquals("Area name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        name.setText("t3 Downtown");
        ok.performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Progress is read from the notification whose title is the area name, waiting up to 20000
        // for the completed text.
        AppTestSupport.waitFor(() -> "download completed".equals(notificationText(app, "t3 Downtown")), 20000);

        // The download consumes 12 of the 1000 purchased tiles: 1000 - 12 = 988.
        assertEquals(988, packs.totalTileCount());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(areaFile("t3 Downtown").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(12, DatabaseUtils.queryNumEntries(db, "tiles"));
        // The tile column is a BLOB, so it is cast to text. The tile server answers with an empty
        // topology that names its tile, and 16/19375/23444 is the zoom-16 tile that contains the
        // view: (-73.568 + 180) / 360 * 65536 ≈ 19375.
        assertEquals("{\"type\":\"Topology\",\"objects\":{},\"arcs\":[],\"tile\":\"16/19375/23444\"}",
                DatabaseUtils.stringForQuery(db, "select cast(tile as text) from tiles where zoom=16 and x=19375 and y=23444", null));
        db.close();
        ListView list = activity.findViewById(R.id.offlineAreasListView);
        // The new area is at row 0 here, and the list shows it with its full 12 tiles.
        assertEquals("12 tiles", text(list.getAdapter().getView(0, null, list), R.id.offline_area_download_percentage));
    }

    /** Row actions stop (download paused), resume (completed) and delete, and long-press delete, which also stops a running download and releases the download service. */
    @Test
    public void rowActionsStopResumeAndDeleteAreas() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        makeArea("t3 Kept");
        OfflineAreas activity = open(16, N, W, S, E);
        packs = AppTestSupport.field(activity, "tilePackManager");
        packs.syncDelay = 3600000;
        packs.addPurchasedTilePack("map_tiles_1000_1", "t3-payload-rows", "t3-token-rows");
        ListView list = activity.findViewById(R.id.offlineAreasListView);

        // Starting and at once stopping the server leaves it down, so the download below stays at
        // 0%.
        LocalTileServer.start(AppTestSupport.TILE_SERVER_PORT).stop();
        // The arguments are source, name, the W, N, E, S corners, view zoom 16, and the zoom range
        // 5 to 16.
        OfflineArea area = OfflineMapManager.getInstance(app).createDownloadMap(MapSource.peldelia_vector, "t3 Paused", W, N, E, S, 16, 5, 16);
        AppTestSupport.waitFor(() -> area.isDownloading() && "downloading... 0%".equals(notificationText(app, "t3 Paused")), 10000);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.offline_area_stop_download).getVisibility());

        row.findViewById(R.id.offline_area_stop_download).performClick();
        // A stopped download clears the area's downloader field, and waiting on that is what makes
        // the paused notification reliable.
        AppTestSupport.waitFor(() -> AppTestSupport.field(area, "downloader") == null, 10000);
        assertEquals("download paused", notificationText(app, "t3 Paused"));
        row = list.getAdapter().getView(1, null, list);
        // No tile was fetched, so the row reads 0 of 12 and nothing is taken from the 1000
        // purchased tiles.
        assertEquals("0% (0/12)", text(row, R.id.offline_area_download_percentage));
        assertEquals(1000, packs.totalTileCount());

        // With the server back, resume finishes all 12 tiles, charges them (988 left), and hides
        // the resume button.
        LocalTileServer.start(AppTestSupport.TILE_SERVER_PORT);
        row.findViewById(R.id.offline_area_resume_download).performClick();
        AppTestSupport.waitFor(() -> "download completed".equals(notificationText(app, "t3 Paused")), 20000);
        assertEquals(988, packs.totalTileCount());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("12 tiles", text(row, R.id.offline_area_download_percentage));
        assertEquals(View.GONE, row.findViewById(R.id.offline_area_resume_download).getVisibility());

        // The row's delete button shows a support-library AlertDialog, which ShadowAlertDialog
        // does not track, so the dialog is taken from ShadowDialog and cast.
        row.findViewById(R.id.offline_area_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(areaFile("t3 Paused").exists());
        // Only "t3 Kept" remains, at position 0, where the long press below targets it.
        assertEquals(1, list.getAdapter().getCount());

        // The long-press listener is called directly with position 0, and the framework
        // AlertDialog it shows is confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete offline area 't3 Kept'?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(areaFile("t3 Kept").exists());
        assertEquals(0, list.getAdapter().getCount());

        // The server is stopped so that "t3 Gone" is still downloading, and is the only active
        // map, when it is deleted.
        LocalTileServer.start(AppTestSupport.TILE_SERVER_PORT).stop();
        OfflineMapManager manager = OfflineMapManager.getInstance(app);
        OfflineArea gone = manager.createDownloadMap(MapSource.peldelia_vector, "t3 Gone", W, N, E, S, 16, 5, 16);
        AppTestSupport.waitFor(() -> "t3 Gone".equals(manager.getActiveMapNames()), 10000);
        // The list is empty apart from "t3 Gone", so position 0 is the downloading area. Deleting
        // it clears the active map names and lets its downloader finish.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("", manager.getActiveMapNames());
        AppTestSupport.waitFor(() -> AppTestSupport.field(gone, "downloader") == null, 5000);
    }

    /** Reloading passes over plain files in the offline maps folder and takes upper-case extensions; an area that never downloaded resumes and serves nothing. */
    @Test
    public void reloadTakesAnyAreaFileAndAnAreaThatNeverDownloadedServesNothing() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        // The vector folder comes from a throwaway area path, and the plain text file goes one
        // level up in the offline maps folder, where tearDown does not look, hence the finally
        // block.
        File vector = areaFile("t3 x").getParentFile();
        File plain = new File(vector.getParentFile(), "t3 notes.txt");
        vector.mkdirs();
        assertTrue(plain.createNewFile());
        // An empty file with an upper-case extension still counts as an area, and because it holds
        // no tiles, getTile returns null.
        assertTrue(new File(vector, "t3 Upper.SQLITE").createNewFile());
        try {
            OfflineMapManager manager = OfflineMapManager.getInstance(app);
            assertTrue(manager.hasMap("t3 Upper"));
            assertNull(manager.getTile(MapSource.peldelia_vector, 10, 302, 366));
            // An area that never downloaded has nothing to resume, so no downloader is created.
            OfflineArea never = new OfflineArea(app, MapSource.peldelia_vector, "t3 Never");
            never.resumeDownload();
            assertNull(AppTestSupport.field(never, "downloader"));
        } finally {
            plain.delete();
        }
    }

    /** The dialog refuses views with too many tiles and downloads without a network; exactly enough tiles allow the download. */
    @Test
    public void downloadDialogRefusesTooManyTilesAndNoNetworkAndAcceptsExactlyEnoughTiles() {
        AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // At zoom 2 the view spans almost the whole world, so the dialog shows the too-many-tiles
        // text and hides the name field.
        fab(open(2, 80, -180, -60, 180));
        View view = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("This area has too many tiles. Zoom in to select a smaller area.", text(view, R.id.download_offline_area_info_text_view));
        assertEquals(View.GONE, view.findViewById(R.id.offline_area_name).getVisibility());

        OfflineAreas activity = open(16, N, W, S, E);
        packs = AppTestSupport.field(activity, "tilePackManager");
        packs.syncDelay = 3600000;
        // 12 tiles left equals the 12 that the view needs, which is enough to enable Download.
        packs.addPurchasedTilePack("map_tiles_1000_1", "t3-payload-exact", "t3-token-exact").setCurrentTileCount(12);
        assertEquals("Download", fab(activity).getText().toString());

        // With no active network, the dialog shows the offline text and hides the name field even
        // though tiles are available.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fab(activity);
        view = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("Not connected to the internet.", text(view, R.id.download_offline_area_info_text_view));
        assertEquals(View.GONE, view.findViewById(R.id.offline_area_name).getVisibility());
    }

    /** Menu -> packs listed from billing, lowest first -> price button -> unpaid answer toasts; a purchase result adds a tile pack. */
    @Test
    public void buyTilePackFromTheMenu() throws Exception {
        AppTestSupport.setUpPhone();
        OfflineAreas activity = open(16, N, W, S, E);
        packs = AppTestSupport.field(activity, "tilePackManager");

        // Each offer row contributes getZoomLevel and its price button text. The expected string
        // shows the three packs in ascending order.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_purchase));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase a tile pack", shadowOf(dialog).getTitle().toString());
        assertEquals("The current map view contains 12 tiles.", text(dialog.getWindow().getDecorView(), R.id.tile_count_text_view));
        ListView list = dialog.findViewById(R.id.tile_pack_list_view);
        ListAdapter adapter = list.getAdapter();
        StringBuilder offers = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            offers.append(((InAppPurchases.SkuDetails) adapter.getItem(i)).getZoomLevel()).append(' ')
                    .append(text(adapter.getView(i, null, list), R.id.price_button)).append(' ');
        }
        assertEquals("1000 $1.00 10000 $10.00 25000 $25.00 ", offers.toString());

        // The billing answer here carries code 3, so a toast appears, no purchase activity starts,
        // and the dialog is closed.
        adapter.getView(0, null, list).findViewById(R.id.price_button).performClick();
        assertEquals("Error making purchase (code 3)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(dialog.isShowing());

        packs.syncDelay = 3600000;
        // A purchase result is delivered as request code 1001 with INAPP_PURCHASE_DATA JSON. Its
        // map_tiles_10000_1 product adds 10000 tiles, the only pack in this test.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"map_tiles_10000_1\",\"developerPayload\":\"t3-payload-buy\",\"purchaseToken\":\"t3-token-buy\"}");
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, result);
        assertEquals(10000, packs.totalTileCount());
    }

    /**
     * Launches OfflineAreas with the view's corners and zoom as intent extras, runs setup through
     * the lifecycle, then idles so queued work has run.
     */
    private static OfflineAreas open(int zoom, double north, double west, double south, double east) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineAreas.class)
                .putExtra("topLeftLng", west).putExtra("topLeftLat", north)
                .putExtra("bottomRightLng", east).putExtra("bottomRightLat", south).putExtra("zoom", zoom);
        OfflineAreas activity = Robolectric.buildActivity(OfflineAreas.class, intent).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    /** Presses the FAB and returns the download dialog's positive button. */
    private static Button fab(OfflineAreas activity) {
        // Each call shows a fresh download dialog, so callers re-read its views after any change
        // in packs or network.
        activity.findViewById(R.id.fab).performClick();
        return ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns the text of the first notification whose title is the given name, or null if there
     * is none. String.valueOf turns a missing text into "null" rather than null.
     */
    private static String notificationText(Application app, String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    /**
     * The view with the given id must be a TextView, or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
