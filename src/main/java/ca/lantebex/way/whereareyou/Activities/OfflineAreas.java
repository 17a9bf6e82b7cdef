/*
 * Lists the stored offline map areas and lets the user delete one by long press, or download the
 * current map view as a new area, buying tile packs when the view needs more tiles than have been
 * bought. The launching intent supplies the view's corners and zoom, which onCreate copies into
 * fields that both the download dialog and the purchase dialog read for tile counting. Storage
 * permission gates the list and the download dialog, and request codes 5 and 6 tell
 * onRequestPermissionsResult which of the two to resume. Purchases go through the injected billing
 * client with request code 1001, and onActivityResult records a completed purchase in the tile
 * pack manager. Between onStart and onStop the activity listens to the offline map manager and
 * redraws the list on the UI thread.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.MainActivity;
import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.adapters.OfflineAreaAdapter;
import ca.lantebex.way.whereareyou.adapters.TilePackAdapter;
import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;
import ca.lantebex.way.whereareyou.offlinemaps.TileRegionIterator;
import ca.lantebex.way.whereareyou.util.NetworkUtils;
import ca.lantebex.way.whereareyou.util.PermissionChecker;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineAreas extends AppCompatActivity implements OfflineMapManager.OfflineMapListener {

    private static MainActivity mainActivity;

    /**
     * Injected in onCreate, bound to the billing service there and unbound in onDestroy.
     */
    InAppPurchases billingClient;

    /**
     * Injected; it gives the number of bought tiles still available and the tile pack offers, and
     * it records new purchases.
     */
    PurchasedTilePacks tilePackManager;

    /**
     * Name field of the most recent download dialog. It is replaced each time that dialog is built
     * and is read by the dialog's Download button.
     */
    EditText areaNameInput = null;

    /**
     * Corners of the map view to download, taken from the launching intent; each is -1 when its
     * extra is absent.
     */
    private double topLeftLng = 0;
    private double topLeftLat = 0;

    private double bottomRightLng = 0;
    private double bottomRightLat = 0;

    /**
     * Lowest zoom used for the tile count and the download. It is -1 when the intent lacks it,
     * which makes showDownloadDialog treat the area as too large.
     */
    private int zoom = 0;

    /**
     * Area picked by the last long press; the delete confirmation reads it when Yes is pressed.
     */
    OfflineArea selectedArea = null;
    OfflineAreaAdapter areaAdapter = null;

    private Snackbar storageSnackbar = null;

    AlertDialog downloadDialog = null;
    /**
     * Upper bound on the tiles in one download. A larger region gets an explanatory dialog with no
     * download button.
     */
    private int maxTileCount = 100000;
    /**
     * Kept so that requestPurchase can close the tile pack dialog once the store flow has been
     * launched.
     */
    AlertDialog purchaseDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        mFirebaseAnalytics.logEvent("w_activity_offline_areas", null);

        // Fills billingClient and tilePackManager, so it must run before bindVendingService below
        // uses billingClient.
        WAYApplication.getComponent().inject(this);

        setContentView(R.layout.activity_offline_areas);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        topLeftLng = intent.getDoubleExtra("topLeftLng", -1);
        topLeftLat = intent.getDoubleExtra("topLeftLat", -1);

        bottomRightLng = intent.getDoubleExtra("bottomRightLng", -1);
        bottomRightLat = intent.getDoubleExtra("bottomRightLat", -1);

        zoom = intent.getIntExtra("zoom", -1);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storage access is checked on every tap because it can be revoked while the
                    // activity is open. When it is missing, request code 5 makes the grant handler
                    // open the download dialog afterwards.
                    if (PermissionChecker.hasPermissions(getApplicationContext(), PermissionChecker.STORAGE_PERMISSIONS)) {
                        showDownloadDialog();
                    } else {
                        ActivityCompat.requestPermissions(OfflineAreas.this, PermissionChecker.STORAGE_PERMISSIONS, 5);
                    }
                }
            });
        }

        // Without storage permission the list stays empty and an indefinite snackbar offers to ask
        // for it.
        if (PermissionChecker.hasPermissions(getApplicationContext(), PermissionChecker.STORAGE_PERMISSIONS)) {
            populateAreaList();
        } else {
            showStoragePermissionSnackbar();
        }

        billingClient.bindVendingService();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingClient != null) {
            billingClient.unbindVendingService();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline_areas, menu);
        return true;
    }

    /**
     * Builds a new snackbar on each call and keeps it in storageSnackbar, so that a later grant
     * with code 5 can dismiss it. Its ENABLE action asks with code 6, whose handler either fills
     * the list or shows the snackbar again.
     */
    private void showStoragePermissionSnackbar() {
        storageSnackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), "To use offline areas access to the device storage is required.", Snackbar.LENGTH_INDEFINITE)
                .setAction("ENABLE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        ActivityCompat.requestPermissions(OfflineAreas.this, PermissionChecker.STORAGE_PERMISSIONS, 6);
                    }
                });


        storageSnackbar.show();

    }

    /**
     * Binds the list view to the offline map manager's areas and wires a long press to a delete
     * confirmation. It does nothing if the layout lacks the list view.
     */
    private void populateAreaList() {
        ListView listView = (ListView) findViewById(R.id.offlineAreasListView);

        if (listView != null) {

            OfflineMapManager offlineMapManager = OfflineMapManager.getInstance(getApplicationContext());
            ArrayList<OfflineArea> maps = offlineMapManager.getMaps();

            areaAdapter = new OfflineAreaAdapter(this, R.layout.offline_area_item, maps);

            listView.setAdapter(areaAdapter);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ListView listView = (ListView) findViewById(R.id.offlineAreasListView);

                    // Stored in a field because the dialog listener runs later, after this
                    // callback has returned.
                    selectedArea = (OfflineArea) listView.getItemAtPosition(position);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    OfflineMapManager offlineMapManager = OfflineMapManager.getInstance(getApplicationContext());
                                    offlineMapManager.deleteMap(selectedArea);

                                    // Redraws the list at once so the deleted row disappears.
                                    areaAdapter.notifyDataSetChanged();

                                    break;

                                case AlertDialog.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(OfflineAreas.this);
                    builder.setMessage("Do you want to delete offline area '" + selectedArea.getName() + "'?").setTitle("Delete offline area?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();

                    // Returning true consumes the long press, so no ordinary item click follows
                    // it.
                    return true;
                }
            });
        }
    }

    /**
     * Counts the tiles of the stored map view and builds one of four dialogs: too many tiles, no
     * network, a named Download form when bought tiles cover the count, or an offer to buy tiles.
     * The info text and the dialog branches test the same three conditions in the same order, so
     * the message always matches the buttons shown.
     */
    private void showDownloadDialog() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());


        mFirebaseAnalytics.logEvent("w_dialog_download_offline", null);

        View dialogView = getLayoutInflater().inflate(R.layout.download_offline_area, null);


        // Stays at Integer.MAX_VALUE when zoom is -1, so a missing zoom falls into the
        // too-many-tiles branch because 2147483647 > 100000.
        long tileCount = Integer.MAX_VALUE;

        if (zoom != -1) {
            // The box is given in north, east, south, west order. The zoom range and the last
            // argument match createDownloadMap below, so the count shown equals what a download
            // would fetch.
            tileCount = new TileRegionIterator(new org.osmdroid.util.BoundingBoxE6(topLeftLat, bottomRightLng, bottomRightLat, topLeftLng), zoom, OfflineMapManager.MapSource.peldelia_vector.getMaxZoom() + 1, 16).countTiles();
        }


        int availableTiles = tilePackManager.totalTileCount();

        if (tileCount > maxTileCount) {
            TextView infoText = (TextView) dialogView.findViewById(R.id.download_offline_area_info_text_view);
            infoText.setText(getResources().getString(R.string.download_offline_area_tile_count_exceeds_max));
        } else if (!NetworkUtils.isConnected(OfflineAreas.this)) {
            TextView infoText = (TextView) dialogView.findViewById(R.id.download_offline_area_info_text_view);
            infoText.setText(getResources().getString(R.string.purchase_tile_pack_not_connected_to_internet));
        } else if (tileCount > availableTiles) {
            TextView infoText = (TextView) dialogView.findViewById(R.id.download_offline_area_info_text_view);
            infoText.setText(getResources().getString(R.string.download_offline_area_insufficient_map_tiles_available));
        }

        TextView tileCountText = ((TextView) dialogView.findViewById(R.id.download_offline_area_tile_count_text_view));
        tileCountText.setText(String.valueOf(tileCount));

        TextView tilesRemainingText = ((TextView) dialogView.findViewById(R.id.download_offline_area_tiles_remaining_text_view));
        tilesRemainingText.setText(String.valueOf(availableTiles));


        areaNameInput = (EditText) dialogView.findViewById(R.id.offline_area_name);

        AlertDialog.Builder downloadConfirmDialogBuilder = new AlertDialog.Builder(this);
        downloadConfirmDialogBuilder.setView(dialogView)
                .setTitle("Download offline area");

        // Example: with 5000 tiles, 3000 bought and a network, the first two tests fail and 5000 >
        // 3000 leads to the purchase branch; with 8000 bought, the Download branch is taken
        // instead.
        if (tileCount > maxTileCount) {
            downloadDialog = downloadConfirmDialogBuilder.create();
            areaNameInput.setVisibility(View.GONE);
            downloadDialog.show();
        }


        else if (!NetworkUtils.isConnected(OfflineAreas.this)) {
            downloadDialog = downloadConfirmDialogBuilder.create();
            areaNameInput.setVisibility(View.GONE);
            downloadDialog.show();
        }

        else if (tileCount <= availableTiles) {
            // The button has to be declared on the builder so that getButton can find it after
            // show().
            downloadConfirmDialogBuilder.setPositiveButton("Download", null);

            downloadDialog = downloadConfirmDialogBuilder.create();

            downloadDialog.show();

            // Set after show() so an invalid name keeps the dialog open
            downloadDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    OfflineMapManager offlineMapManager = OfflineMapManager.getInstance(getApplicationContext());

                    String name = areaNameInput.getText().toString();

                    // Only a non-empty name not already in use starts the download and closes the
                    // dialog; the two toasts leave the dialog open for another try.
                    if (name.equals("")) {
                        Toast.makeText(OfflineAreas.this, "Area name cannot be empty", Toast.LENGTH_LONG).show();
                    } else if (offlineMapManager.hasMap(name)) {
                        Toast.makeText(OfflineAreas.this, "Area name already exists", Toast.LENGTH_LONG).show();
                    } else {
                        // Uses the same source, zoom range and last argument that produced the
                        // tile count shown in the dialog.
                        offlineMapManager.createDownloadMap(OfflineMapManager.MapSource.peldelia_vector, name, topLeftLng, topLeftLat, bottomRightLng, bottomRightLat, zoom, OfflineMapManager.MapSource.peldelia_vector.getMaxZoom() + 1, 16);

                        downloadDialog.dismiss();
                    }
                }
            });
        }

        else {
            // Leads to the tile pack dialog for buying the missing tiles. The name field is hidden
            // because nothing can be downloaded yet.
            downloadConfirmDialogBuilder.setPositiveButton("Purchase Map Tiles", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPurchaseDialog();
                }
            });


            areaNameInput.setVisibility(View.GONE);
            downloadConfirmDialogBuilder.show();
        }



    }

    /**
     * Purchase entry with no pending download, so showPurchaseDialog recounts the tiles of the
     * stored view.
     */
    public void openPurchaseDialog() {
        showPurchaseDialog(false, 0);
    }

    /**
     * The heading shows tilesRemaining when resumeDownload is set, and otherwise a fresh tile
     * count of the stored view. The dialog is kept in purchaseDialog so that requestPurchase can
     * close it.
     */
    public void showPurchaseDialog(boolean resumeDownload, long tilesRemaining) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        mFirebaseAnalytics.logEvent("w_dialog_buy_tile_pack", null);

        View dialogView = getLayoutInflater().inflate(R.layout.buy_tilepack, null);

        ListView lv = (ListView) dialogView.findViewById(R.id.tile_pack_list_view);

        TextView tileCountTextView = (TextView) dialogView.findViewById(R.id.tile_count_text_view);

        if (resumeDownload) {
            tileCountTextView.setText(String.format(getResources().getString(R.string.purchase_tile_pack_resume_download_tile_count), tilesRemaining));
        } else {
            TileRegionIterator region = new TileRegionIterator(new org.osmdroid.util.BoundingBoxE6(topLeftLat, bottomRightLng, bottomRightLat, topLeftLng), zoom, OfflineMapManager.MapSource.peldelia_vector.getMaxZoom() + 1, 16);
            tileCountTextView.setText(String.format(getResources().getString(R.string.purchase_tile_pack_current_map_view_tile_count), region.countTiles()));
        }

        // Without a network the offer list is hidden and a no-connection notice is shown instead,
        // so no purchase can start.
        if (NetworkUtils.isConnected(OfflineAreas.this)) {
            ArrayList<InAppPurchases.SkuDetails> skuDetails = tilePackManager.getTilePackSkuInfos();

            TilePackAdapter tilePackAdapter = new TilePackAdapter(this, R.layout.buy_tilepack_item, skuDetails);
            lv.setAdapter(tilePackAdapter);
        } else {
            lv.setVisibility(View.GONE);
            dialogView.findViewById(R.id.purchase_tile_pack_no_internet_connection).setVisibility(View.VISIBLE);
        }

        purchaseDialog = new AlertDialog.Builder(this).setView(dialogView).setTitle("Purchase a tile pack").create();
        purchaseDialog.show();
    }

    @Override
    protected void onStart() {
        // Refreshes the list as well, because manager events that arrived while the activity was
        // stopped reached no listener.
        OfflineMapManager.addListener(this);
        if (areaAdapter != null) {
            areaAdapter.notifyDataSetChanged();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Paired with addListener in onStart, so the manager stops calling into a stopped
        // activity.
        OfflineMapManager.removeListener(this);

        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        if (id == android.R.id.home) {
            Intent homeIntent = new Intent(this, MainActivity.class);
            // If MainActivity is not in this task, a fresh back stack is started and this activity
            // finished; otherwise the existing MainActivity is brought back.
            if (NavUtils.shouldUpRecreateTask(this, homeIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(homeIntent).startActivities();

                finish();

            } else {
                NavUtils.navigateUpTo(this, homeIntent);
            }

            return true;
        } else if (id == R.id.action_purchase) {
            openPurchaseDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the billing client for a buy intent for sku and launches it with request code 1001,
     * which onActivityResult matches. A null intent launches nothing, and a send failure is
     * reported to crash reporting. In every case the tile pack dialog is closed afterwards.
     */
    public void requestPurchase(String sku) {
        Log.i("WhereAreYou", "OfflineAreas.purchaseRequest (SKU: " + sku + ")");

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());


        mFirebaseAnalytics.logEvent("w_dialog_purchase_request", null);

        try {
            PendingIntent pendingIntent = billingClient.getBuyIntent(sku);

            if (pendingIntent != null) {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            }
        } catch (IntentSender.SendIntentException e) {
            FirebaseCrash.report(e);
        }

        // Dismiss the dialog immediately.
        if (purchaseDialog != null) {
            purchaseDialog.dismiss();

            purchaseDialog = null;
        }
    }

    /**
     * Handles only code 1001 with RESULT_OK. The purchase JSON in the result gives the product id,
     * developer payload and token, which are stored in the tile pack manager. Malformed JSON is
     * reported and nothing is stored, and a cancelled purchase is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("WhereAreYou", "OfflineAreas.onActivityResult PURCHASE REQUEST");
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                    JSONObject inAppPurchaseData = new JSONObject(purchaseData);

                    String sku = inAppPurchaseData.getString("productId");
                    String userId = inAppPurchaseData.getString("developerPayload");
                    String purchaseToken = inAppPurchaseData.getString("purchaseToken");

                    tilePackManager.addPurchasedTilePack(sku, userId, purchaseToken);
                } catch (JSONException e) {
                    FirebaseCrash.report(e);
                }
            }
        }
    }

    /**
     * Each manager callback refreshes the adapter through runOnUiThread. That runs at once when
     * already on the UI thread and posts to it from any other thread.
     */
    @Override
    public void onMapRemoved(OfflineArea offlineArea) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                areaAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMapAdded(OfflineArea offlineArea) {
    }

    /**
     * The progress counts are not used here; the refresh redraws the whole list.
     */
    @Override
    public void onMapProgress(OfflineArea offlineArea, long downloadedCount, long totalCount) {
        runOnUiThread(new AreaRefreshTask(offlineArea));
    }

    @Override
    public void onMapDeleted(String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                areaAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Code 5 comes from the download button: a grant reloads the maps, fills the list, removes any
     * storage snackbar and opens the download dialog, while a denial does nothing. Code 6 comes
     * from the snackbar: a grant fills the list, and a denial shows the snackbar again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5: {
                // Download offline area permission required

                if (PermissionChecker.allGranted(grantResults)) {
                    // Reloads the manager's areas now that storage can be read, before the list is
                    // built from them.
                    OfflineMapManager offlineMapManager = OfflineMapManager.getInstance(this);
                    offlineMapManager.reloadMaps();
                    populateAreaList();

                    if (storageSnackbar != null) {
                        storageSnackbar.dismiss();
                    }
                    storageSnackbar = null;

                    showDownloadDialog();
                }

                break;
            }

            case 6: {
                // Offline areas activity required storage permission

                if (PermissionChecker.allGranted(grantResults)) {
                    OfflineMapManager offlineMapManager = OfflineMapManager.getInstance(this);
                    offlineMapManager.reloadMaps();
                    populateAreaList();
                } else {
                    showStoragePermissionSnackbar();
                }

                break;
            }

            default:
                break;
        }
    }


    /**
     * Runnable posted to the UI thread by onMapProgress to redraw the list.
     */
    private class AreaRefreshTask implements Runnable {
        private OfflineArea area;

        public AreaRefreshTask(OfflineArea area) {
            this.area = area;
        }

        @Override
        public void run() {
            areaAdapter.notifyDataSetChanged();
        }
    }
}
