/*
 * Keeps the list of purchased map tile packs, each with a remaining tile count. It saves the list
 * as JSON in shared preferences and mirrors each pack to a cloud storage record named by its
 * developer payload. Callers reserve a tile with reserveTile, then either release it or call
 * consumeTile, which takes one tile from the first pack that still has tiles; adding a pack or
 * consuming a tile saves locally and starts a periodic sync timer. Each timer run consumes the
 * store purchase of an emptied pack, marks it consumed and uploads it, then on a later run drops
 * it once that consumed state is synced. Purchase updates trigger syncInAppPurchases, which
 * restores packs missing locally from their cloud copies unless they are already consumed;
 * consumeTile takes reserveLock before packsLock.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.Service.AuthManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains the records for tile packs that have been purchased through in-app billing.
 * Data is synchronized with cloud storage so the data can be retrieved from any previously-linked device.
 */
public class PurchasedTilePacks implements InAppPurchases.PurchaseListener {
    /**
     * Ordered list of held packs; consumeTile drains them from the front, so newly added packs are
     * used last.
     */
    protected ArrayList<TilePack> packs = new ArrayList<>();
    @Inject public Application application;
    @Inject public InAppPurchases inAppPurchases;
    @Inject public AuthManager authService;

    /**
     * Identifies this install inside every uploaded pack record; it is read or built in loadState
     * and written back by savePacks.
     */
    protected String deviceId;
    private final Object packsLock = new Object();
    /**
     * Tiles promised to callers but not yet consumed; reserveTile keeps it no larger than
     * totalTileCount at the moment of reserving.
     */
    private int reservedCount = 0;
    private final Object reserveLock = new Object();

    /* CLOUD STORAGE */
    Timer syncTimer;
    /**
     * Timer settings in milliseconds: the first run comes after 5 s, then one every 60 s.
     */
    public int syncDelay = 5 * 1000;
    public int syncPeriod = 60 * 1000;
    /**
     * Computed once from syncPeriod when the object is built (300000 ms), so changing syncPeriod
     * later leaves it unchanged; the timer stops after this long without any unsynced pack.
     */
    public int syncTimeout = syncPeriod * 5;
    /**
     * When false, runs skip uploads and the same run cancels the timer.
     */
    private boolean cloudSyncEnabled = true;
    /**
     * Last time the timer was started or a run found an unsynced pack; each run measures it
     * against syncTimeout.
     */
    private long lastSyncTime = 0;

    /**
     * Shared by all instances; each pack's record lives under purchased-tile-packs as a child
     * named by the value passed to getPackRef.
     */
    private static FirebaseStorage storage = FirebaseStorage.getInstance();
    private static StorageReference bucketRef = storage.getReferenceFromUrl("gs://app-bucket.example");
    private static StorageReference purchasedPacksRef = bucketRef.child("purchased-tile-packs");

    public PurchasedTilePacks() {
        // Injection must come first: loadState reads preferences through application, and
        // registerListener uses inAppPurchases.
        WAYApplication.getComponent().inject(this);

        loadState();

        // receives in-app purchase updates
        inAppPurchases.registerListener(this);
    }

    /**
     * Builds a full pack from the SKU, so the SKU must carry the tile count in the form the
     * TilePack constructor parses; the pack is appended, persisted, and the sync timer is made to
     * run.
     */
    public TilePack addPurchasedTilePack(String sku, String developerPayload, String purchaseToken) {
        Log.i("WhereAreYou", "PurchasedTilePacks.addPurchasedTilePack (SKU: " + sku + ", DEV PAYLOAD: " + developerPayload + ")");

        TilePack pack = new TilePack(sku, developerPayload, purchaseToken);

        synchronized (packsLock) {
            packs.add(pack);
        }

        savePacks();

        startCloudSynchronization();

        return pack;
    }

    /**
     * Sums the remaining tiles over every pack without subtracting reservations; reserveTile makes
     * that comparison.
     */
    public int totalTileCount() {
        synchronized (packsLock) {
            int tileCount = 0;
            for (TilePack pack : packs) {
                tileCount += pack.currentTileCount;
            }
            return tileCount;
        }
    }

    /*
        Reserves a tile if there are enough unreserved tiles left in the tile packs.
    */
    public boolean reserveTile() {
        synchronized (reserveLock) {
            // Example: 3 tiles left and 3 reserved gives 3 >= 4, false, so a fourth reservation is
            // refused; totalTileCount takes packsLock inside reserveLock, the same order
            // consumeTile uses.
            if (totalTileCount() >= reservedCount + 1) {
                reservedCount++;
                return true;
            } else {
                return false;
            }
        }
    }

    /*
        Releases a tile reservation without consuming the tile.
    */
    public void releaseTile() {
        synchronized (reserveLock) {
            // Meant to pair with an earlier successful reserveTile call.
            reservedCount--;
        }
    }

    /*
        Consumes a previously reserved tile from the first pack that still has tiles.
    */
    public void consumeTile() {
        synchronized (reserveLock) {
            synchronized (packsLock) {
                // A missing reservation is only reported; the decrement and the consumption still
                // go ahead.
                if (reservedCount < 1) {
                    FirebaseCrash.report(new Exception("consumeTile was called but no tile was reserved."));
                }
                reservedCount--;
                // Takes one tile from the first pack in list order with tiles left; if no pack has
                // any, nothing is consumed.
                for (TilePack pack : packs) {
                    if (pack.currentTileCount > 0) {
                        pack.consumeTile();
                        break;
                    }
                }
            }
            // Saves and schedules an upload while still holding reserveLock; savePacks takes
            // packsLock again through buildPacksJson.
            savePacks();
            startCloudSynchronization();
        }
    }

    /**
     * Matches on developer payload, the key the cloud records use; returns the first match or
     * null.
     */
    private TilePack findPackByPayload(String developerPayload) {
        synchronized (packsLock) {
            for (TilePack pack : packs) {
                if (pack.getDeveloperPayload().equals(developerPayload)) {
                    return pack;
                }
            }
        }
        return null;
    }

    /**
     * Empties the list without saving, so preferences keep the old packs until the next savePacks.
     */
    public void clearPacks() {
        packs.clear();
    }

    public ArrayList<InAppPurchases.SkuDetails> getTilePackSkuInfos() {
        // returns the sku details for tile packs that are not held as unconsumed packs and have no open purchase,
        // only one per sku base name.

        Log.i("WhereAreYou", "InAppPurchases.getTilePackSkuInfos START.");

        ArrayList<InAppPurchases.SkuDetails> tilePackSkuInfos = new ArrayList<>(); // holds the filtered SkuDetails.
        // A detail is skipped when its base name equals this; it is compared only with the base
        // name of the most recently added SKU, not with every added one.
        String lastZoomLevel = "";
        for (InAppPurchases.SkuDetails skuDetails : inAppPurchases.getSkuDetails()) {
            String zoomLevel = inAppPurchases.getSkuBaseName(skuDetails.getProductId());
            if (!zoomLevel.equals(lastZoomLevel)) {
                boolean foundPack = false;
                for (TilePack pack : packs) {
                    // A pack counts as held only if its exact product id matches and it is not yet
                    // consumed.
                    if (pack.getSku().equals(skuDetails.getProductId()) && !pack.isConsumed()) {
                        foundPack = true;
                        break;
                    }
                }
                if (!foundPack) {

                    // A store purchase with no local pack, for example one still waiting to be
                    // restored from the cloud, also hides the SKU.
                    if (inAppPurchases.hasPurchase(skuDetails.getProductId())) {
                        continue;
                    }

                    Log.i("WhereAreYou", "InAppPurchases.getTilePackSkuInfos (ADD SKU: " + skuDetails.getProductId() + ")");
                    tilePackSkuInfos.add(skuDetails);
                    lastZoomLevel = zoomLevel;
                }
            }
        }

        // sort the list by zoom level, lowest first
        Collections.sort(tilePackSkuInfos, new Comparator<Object>() {

            @Override
            public int compare(Object object1, Object object2) {
                return compare((InAppPurchases.SkuDetails) object1, (InAppPurchases.SkuDetails) object2);
            }

            public int compare(InAppPurchases.SkuDetails skuDetails1, InAppPurchases.SkuDetails skuDetails2) {
                return (skuDetails1.getZoomLevel() > skuDetails2.getZoomLevel()) ? 1 : -1;
            }
        });

        return tilePackSkuInfos;
    }

    public void savePacks() {
        // Mode 0 is private preferences; commit writes synchronously on the calling thread, which
        // may be the timer thread.
        SharedPreferences.Editor editor = application.getSharedPreferences("TilePacks", 0).edit();

        JSONObject jsonTilePacks = buildPacksJson();
        if (jsonTilePacks != null) {
            editor.putString("tilePacks", jsonTilePacks.toString());
        }
        // Storing the id here lets the one built in loadState survive restarts.
        editor.putString("deviceId", deviceId);

        editor.commit();
    }

    // loads the device id (creating one if none is saved) and the saved tile packs
    protected void loadState() {
        SharedPreferences preferences = application.getSharedPreferences("TilePacks", 0);
        deviceId = preferences.getString("deviceId", "");
        // First run: the id is built from today's date and the platform ANDROID_ID, and it is
        // persisted only when savePacks next runs.
        if (deviceId.equals("")) {
            deviceId = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString() + " (" + Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID) + ")";
        }

        // An empty string means nothing was saved yet and gives an empty list.
        loadPacks(preferences.getString("tilePacks", ""));
    }

    private void loadPacks(String jsonTilePacks) {
        synchronized (packsLock) {
            // Cleared first, so a reload replaces the list rather than merging into it.
            packs.clear();
            if (!jsonTilePacks.equals("")) {
                try {
                    JSONObject json = new JSONObject(jsonTilePacks);
                    JSONArray jsonPacks = json.getJSONArray("tilePacks");

                    if (jsonPacks.length() > 0) {
                        for (int counter = 0; counter < jsonPacks.length(); counter++) {
                            JSONObject jsonPack = jsonPacks.getJSONObject(counter);
                            TilePack pack = new TilePack(jsonPack);
                            // Packs with no tiles left are not reloaded.
                            if (pack.getCurrentTileCount() > 0) {
                                packs.add(pack);
                            }

                        }
                    }
                } catch (JSONException e) {
                    // A parse error is reported and keeps whatever packs were added before it.
                    FirebaseCrash.report(e);
                }
            }
        }
    }

    private JSONObject buildPacksJson() {

        JSONObject json = new JSONObject();

        synchronized (packsLock) {
            try {
                JSONArray jsonPacks = new JSONArray();
                // The array is attached before it is filled; org.json keeps the reference, so the
                // packs added below appear in the result.
                json.put("tilePacks", jsonPacks);
                for (TilePack pack : packs) {
                    jsonPacks.put(pack.toJson());
                }
            } catch (JSONException e) {
                // On error the partial object is still returned and saved.
                FirebaseCrash.report(e);
            }
        }

        return json;
    }

    // returns the storage reference for a tile pack's cloud resource.
    public static StorageReference getPackRef(String sku) {
        // Callers in this class pass the developer payload, not the SKU, so each purchase has its
        // own record.
        return PurchasedTilePacks.purchasedPacksRef.child(sku);
    }

    /* CLOUD STORAGE */
    public synchronized void startCloudSynchronization() {
        Log.i("WhereAreYou", "PurchasedTilePacks.startCloudSynchronization CALLED");

        // Only one timer exists at a time; while it runs, further calls just return, and the
        // vending service stays bound until a run cancels the timer.
        if (syncTimer == null) {
            syncTimer = new Timer();

            inAppPurchases.bindVendingService();
            // Starting counts as activity, so the timer runs for at least syncTimeout before it
            // can stop.
            lastSyncTime = System.currentTimeMillis();

            syncTimer.scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    synchronized (packsLock) {
                        Log.i("WhereAreYou", "PurchasedTilePacks.startCloudSynchronization RUN START");

                        // Any unsynced pack counts as activity and postpones the timeout.
                        for (TilePack pack : packs) {
                            if (!pack.isSynced()){
                                lastSyncTime = System.currentTimeMillis();
                                break;
                            }
                        }

                        // need a separate loop to handle deletions because the iterator in the foreach loop will prevent item removal.
                        ArrayList<TilePack> removeFromInAppPackList = new ArrayList<>();
                        ArrayList<TilePack> removeFromPackList = new ArrayList<>();

                        // Store consumption needs the billing connection; without it, emptied
                        // packs wait for a later run.
                        if (inAppPurchases.isConnected()) {
                            synchronized (packsLock) {
                                for (TilePack pack : packs) {
                                    // Only packs whose zero count has already reached the cloud
                                    // are retired: unconsumed ones get their store purchase
                                    // consumed, and consumed ones are dropped.
                                    if (pack.isSynced() && (pack.getCurrentTileCount() == 0)) {
                                        if (!pack.isConsumed()) {
                                            removeFromInAppPackList.add(pack);
                                        } else {
                                            removeFromPackList.add(pack);
                                        }
                                    }
                                }
                            }
                            for (TilePack pack : removeFromInAppPackList) {
                                int consumeResult = inAppPurchases.consume(pack.getPurchaseToken());
                                // A result of 0 is treated as success; on any other result the
                                // pack stays unchanged and is retried on the next run.
                                if (consumeResult == 0) {
                                    Log.i("WhereAreYou", "PurchasedTilePacks.startCloudSynchronization CONSUME TILE PACK SUCCESS (SKU: " + pack.getSku() + ")");

                                    // the pack is only marked as consumed here; it is removed once the consumed state has been synced.
                                    pack.markConsumed();
                                    savePacks();
                                } else {
                                    Log.i("WhereAreYou", "PurchasedTilePacks.startCloudSynchronization CONSUME TILE PACK FAILURE (SKU: " + pack.getSku() + ")");
                                }
                            }

                            for (TilePack pack : removeFromPackList) {
                                Log.i("WhereAreYou", "PurchasedTilePacks.startCloudSynchronization CONSUMED PACK IS SYNCHED - REMOVE FROM LIST (SKU: " + pack.getSku() + ")");
                                // Removal happens after the iteration above, so it does not
                                // disturb that iterator.
                                packs.remove(pack);

                                savePacks();
                            }
                        }

                        if (cloudSyncEnabled) {
                            for (TilePack pack : packs) {
                                if (!pack.isSynced()) {
                                    // Each call starts at most one transfer per pack and returns
                                    // before it completes; the pack's synced flag flips only when
                                    // the upload finishes.
                                    pack.synchToCloudStorage();
                                }
                            }
                        }

                        // Example: with the 300000 ms timeout, five minutes with every pack synced
                        // stops the timer; with cloud sync disabled, the first run stops it.
                        if ((System.currentTimeMillis() - lastSyncTime > syncTimeout) || (!cloudSyncEnabled)) {
                            syncTimer.cancel();
                            // Clearing the field lets the next startCloudSynchronization create a
                            // fresh timer.
                            syncTimer = null;
                            inAppPurchases.unbindVendingService();

                            savePacks();

                            Log.i("WhereAreYou", "PurchasedTilePacks.startCloudSynchronization RUN end (Timer cancelled)");

                        }
                    }
                }
            }, syncDelay, syncPeriod);
        }
    }

    @Override
    public void onPurchasesUpdated() {

        // Every purchase update rechecks store purchases against the local packs.
        syncInAppPurchases();
    }

    public void syncInAppPurchases() {

        Log.i("WhereAreYou", "PurchasedTilePacks.syncInAppPurchases START (COUNT: " + inAppPurchases.getPurchases().size() + ")");

        // restores map tile purchases that have no local tile pack from cloud storage
        for (InAppPurchases.Purchase inAppPurchase : inAppPurchases.getPurchases()) {

            if (inAppPurchase.isMapTile()) {
                // Matched by developer payload; a purchase that already has a local pack needs
                // nothing.
                TilePack memoryPack = findPackByPayload(inAppPurchase.getDeveloperPayload());
                if (memoryPack == null) {

                    // Downloads up to 1 MiB of the purchase's cloud record; completion is
                    // asynchronous, so the pack appears in the list only after this method
                    // returns.
                    getPackRef(inAppPurchase.getDeveloperPayload()).getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            try {
                                String jsonPackData = new String(bytes, "UTF-8");
                                JSONObject json = new JSONObject(jsonPackData);
                                TilePack cloudPack = new TilePack(json);

                                // add the pack if the pack hasn't been consumed in a different instance of the application.
                                if (!cloudPack.isConsumed()) {
                                    // Added without calling savePacks, so it reaches preferences
                                    // on the next save.
                                    packs.add(cloudPack);
                                    Log.i("WhereAreYou", "PurchasedTilePacks.syncInAppPurchases.onSuccess (ITEM: " + cloudPack.getSku() + " NOT FOUND - MUST RECREATE, DEV PAYLOAD " + cloudPack.getDeveloperPayload() + ")");
                                } else {
                                    Log.i("WhereAreYou", "PurchasedTilePacks.syncInAppPurchases.onSuccess (ITEM: " + cloudPack.getSku() + " IS CONSUMED, DEV PAYLOAD " + cloudPack.getDeveloperPayload() + ")");
                                }
                            } catch (JSONException | UnsupportedEncodingException ex) {
                                // Unreadable cloud data is reported, and the purchase stays
                                // without a local pack.
                                FirebaseCrash.report(ex);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(Exception exception) {
                            // Handle any errors
                            Log.i("WhereAreYou", "PurchasedTilePacks.syncInAppPurchases.onFailure: " + exception.getMessage());
                        }
                    });
                } else {
                    // the tile pack has data corresponding to the inAppPurchase data.
                    Log.i("WhereAreYou", "PurchasedTilePacks.syncInAppPurchases (ITEM: " + inAppPurchase.getSku() + " OK)");
                }
            }
        }
    }

    /**
     * Inner class: toJson and the sync read the outer deviceId, application and authService.
     * synced is not serialized, so each loaded or restored pack starts unsynced and is checked
     * against the cloud again.
     */
    public class TilePack {

        private String sku;
        private String developerPayload;
        private String purchaseToken;
        /**
         * Tiles the pack was bought with; currentTileCount counts down from it.
         */
        private int packTileCount;
        private int currentTileCount;
        private long lastModifiedTime;

        private boolean consumed = false;
        private boolean synced = false;

        public TilePack(String sku, String developerPayload, String purchaseToken) {
            this.sku = sku;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
            // The count sits between the map_tiles_ prefix and the last underscore; for example,
            // map_tiles_250_x gives substring(10, 13) = 250. A SKU without that shape makes
            // substring or valueOf throw.
            this.packTileCount = Integer.valueOf(sku.substring("map_tiles_".length(), sku.lastIndexOf('_')));
            this.currentTileCount = this.packTileCount;
            this.lastModifiedTime = System.currentTimeMillis();

            Log.i("WhereAreYou", "PurchasedTilePacks.TilePack constructor - BASE (SKU: " + this.sku + ", CURRENT COUNT: " + this.currentTileCount + ", DEV PAYLOAD: " + developerPayload + ")");
        }

        public TilePack(JSONObject jsonPack) throws JSONException {
            this.sku = jsonPack.getString("sku");
            this.developerPayload = jsonPack.getString("developerPayload");
            this.purchaseToken = jsonPack.getString("purchaseToken");
            this.packTileCount = jsonPack.getInt("packTileCount");
            this.currentTileCount = jsonPack.getInt("currentTileCount");
            this.lastModifiedTime = jsonPack.getLong("lastModifiedTime");
            // isSkuConsumed is optional and defaults to false; the other keys are required and
            // throw JSONException if absent.
            this.consumed = jsonPack.optBoolean("isSkuConsumed", false);

            Log.i("WhereAreYou", "PurchasedTilePacks.TilePack constructor 2 (SKU: " + this.sku + ", CURRENT COUNT: " + this.currentTileCount + ", DEV PAYLOAD: " + this.developerPayload + ")");
        }

        public String getSku() {
            return this.sku;
        }

        public int getCurrentTileCount() {
            return this.currentTileCount;
        }

        public String getPurchaseToken() {
            return this.purchaseToken;
        }

        public String getDeveloperPayload() {
            return this.developerPayload;
        }

        public boolean isSynced() {
            return this.synced;
        }

        public boolean isConsumed() {
            return consumed;
        }

        public void markConsumed() {
            this.consumed = true;
            this.synced = false;    // trigger a new sync
        }

        /**
         * Unlike consumeTile, it leaves lastModifiedTime unchanged.
         */
        public void setCurrentTileCount(int tileCount) {
            Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.setCurrentTileCount");
            this.currentTileCount = tileCount;
            this.synced = false;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sku", sku);
                json.put("developerPayload", developerPayload);
                json.put("packTileCount", packTileCount);
                json.put("currentTileCount", currentTileCount);
                json.put("purchaseToken", purchaseToken);
                json.put("lastModifiedTime", lastModifiedTime);
                // deviceId and the active map names make the JSON device-specific, so a record
                // written elsewhere compares unequal in startSync and is overwritten.
                json.put("deviceId", deviceId);
                json.put("areasDownloading", OfflineMapManager.getInstance(application).getActiveMapNames());
                json.put("isSkuConsumed", consumed);
            } catch (JSONException e) {
                FirebaseCrash.report(e);
            }
            return json;
        }

        public int consumeTile() {
            Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.ConsumeTile (SKU: " + this.sku + ")");
            // No lower bound here; the outer consumeTile only picks packs with a positive count.
            this.currentTileCount--;
            this.lastModifiedTime = System.currentTimeMillis();
            this.synced = false;
            return this.currentTileCount;
        }

        // starts a cloud storage sync for this pack if the user is signed in and no sync is running.
        public synchronized void synchToCloudStorage() {
            Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.synchToCloudStorage (SKU: " + this.sku + ")");

            // The sync helper is created on the first call, even when the user is signed out, and
            // kept for later calls.
            if (cloudSync == null) {
                cloudSync = new TilePackSync(this);
            }

            if (!authService.isSignedIn()) {
                Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.synchToCloudStorage - user is not signed in");
                return;
            }

            // isSyncing stays true from startSync until an upload finishes or fails, or until the
            // cloud copy is found to match, so overlapping timer runs do not start a second
            // transfer.
            if (!cloudSync.isSyncing()) {
                cloudSync.startSync();
            }
        }

        private TilePackSync cloudSync = null;
        /**
         * Set when an upload succeeds.
         */
        private long lastSaveTime;

        /**
         * Handles one pack's remote transfer: download, reconcile, then upload if needed; its
         * callbacks set the outer pack's synced flag.
         */
        private class TilePackSync {
            private TilePack pack;
            private StorageReference packRef;
            private boolean syncing = false;

            public TilePackSync(TilePack pack) {
                this.pack = pack;
                // The record path is fixed at creation from the developer payload.
                this.packRef = getPackRef(pack.getDeveloperPayload());
            }

            public boolean isSyncing() {
                return this.syncing;
            }

            private void startSync() {
                this.syncing = true;

                Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.startSync (SKU: " + sku + ")");

                packRef.getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // compare the cloud copy with the local pack
                        try {
                            String jsonPackData = new String(bytes, "UTF-8");
                            JSONObject json = new JSONObject(jsonPackData);

                            TilePack cloudPack = new TilePack(json);
                            // The lower count wins, so tiles spent on another device carry over;
                            // for example, local 40 and cloud 35 sets the local count to 35 and
                            // marks the pack unsynced.
                            if (cloudPack.getCurrentTileCount() < pack.getCurrentTileCount()) {

                                Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.startSync.onSuccess - Detected LOWER cloud tile pack count: CURRENT " + pack.getCurrentTileCount() + ", CLOUD " + cloudPack.getCurrentTileCount() + "(SKU: " + sku + ")");

                                pack.setCurrentTileCount(cloudPack.getCurrentTileCount());

                            }

                            String jsonString = pack.toJson().toString();
                            // Uploads only when the serialized local pack differs from the
                            // downloaded text.
                            if (!jsonPackData.equals(jsonString)) {
                                saveToStorage();
                            } else {
                                Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.startSync.onSuccess - Tile pack has not changed (SKU: " + sku + ")");

                                synced = true;
                                syncing = false;
                            }
                        } catch(JSONException | UnsupportedEncodingException e){
                            FirebaseCrash.report(e);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.startSync.onFailure: " + exception.getMessage() + " (SKU: " + sku + ")");
                        // A failed download, such as a record that does not exist yet, leads to
                        // uploading the local copy.
                        saveToStorage();
                    }
                });
            }

            private void saveToStorage() {
                Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.saveTilePackToStorage (SKU: " + sku + ")");

                String jsonString = pack.toJson().toString();
                byte[] data;
                try {
                    data = jsonString.getBytes("UTF-8");

                    packRef.putBytes(data).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // Handle unsuccessful uploads
                            Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.saveTilePackToStorage.onFailure: " + exception.getMessage() + " (SKU: " + sku + ")");
                            FirebaseCrash.report(exception);
                            // synced stays false, so the next timer run retries.
                            syncing = false;
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Handle successful uploads on complete
                            Log.i("WhereAreYou", "PurchasedTilePacks.TilePack.saveTilePackToStorage.onSuccess (SKU: " + sku + ")");
                            syncing = false;
                            lastSaveTime = System.currentTimeMillis();
                            // Only from now can the timer retire the pack if its count is zero.
                            synced = true;
                        }
                    });
                } catch (UnsupportedEncodingException ex) {
                    FirebaseCrash.report(ex);
                }
            }
        }
    }
}
