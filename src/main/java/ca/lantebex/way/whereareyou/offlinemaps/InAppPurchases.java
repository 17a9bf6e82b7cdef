/*
 * Wraps a bound in-app billing service from the com.android.vending package so map-tile products
 * can be listed, bought and consumed. bindVendingService and unbindVendingService keep a reference
 * count under connectLock. Once the system connects, the nested BillingServiceConnection stores
 * the service object, loads product details and owned purchases, sets connected and calls every
 * registered PurchaseListener. Callers then read the cached skuDetails and purchases, ask for a
 * PendingIntent to start a purchase, or consume a purchase token. Every billing call needs
 * billingService to be non-null, which holds only between onServiceConnected and a disconnect or
 * the last unbind.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import ca.lantebex.way.whereareyou.Application.WAYApplication;

import com.google.firebase.crash.FirebaseCrash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchases {
    /**
     * Used for binding, for the package name and for toasts; it is public so
     * InAppPurchasesInjector.injectMembers can assign it, and it must be set before
     * bindVendingService or any billing call.
     */
    public Application context;
    /**
     * Set by onServiceConnected and cleared on disconnect or on the final unbind. Each billing
     * call dereferences it, so calling while it is null throws; initSkuDetails, getBuyIntent and
     * consume catch and report that, while updatePurchasedItems catches only RemoteException.
     */
    private com.b.a.a.a_2 billingService = null;
    /**
     * Becomes true only after the connection callback has tried to load SKUs and purchases. Only
     * the final unbind resets it, not onServiceDisconnected.
     */
    private boolean connected = false;
    private ServiceConnection serviceConnection = new BillingServiceConnection();
    /**
     * Counts the bindVendingService calls not yet matched by an unbind; the service is unbound
     * only when the count returns to zero, so each bind must be paired with exactly one unbind.
     */
    private int connectCount = 0;
    private final Object connectLock = new Object();
    /**
     * Filled by initSkuDetails; while it is non-empty, later calls skip the service query, and
     * nothing here ever clears it.
     */
    private ArrayList<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
    /**
     * Created lazily by registerListener; null means nobody has registered yet, which
     * notifyListeners checks.
     */
    private Vector<PurchaseListener> listeners;
    /**
     * Rebuilt in place by updatePurchasedItems and returned as-is by getPurchases, so callers
     * holding the list see later refreshes.
     */
    protected ArrayList<Purchase> purchases = new ArrayList<Purchase>();
    private final Object listenerLock = new Object();

    /**
     * The 15 product ids sent as ITEM_ID_LIST: three groups by the middle number (1000, 10000,
     * 25000), each with suffixes 1 to 5.
     */
    private static ArrayList<String> skuIds = new ArrayList<String>() {{
        add("map_tiles_1000_1");
        add("map_tiles_1000_2");
        add("map_tiles_1000_3");
        add("map_tiles_1000_4");
        add("map_tiles_1000_5");
        add("map_tiles_10000_1");
        add("map_tiles_10000_2");
        add("map_tiles_10000_3");
        add("map_tiles_10000_4");
        add("map_tiles_10000_5");
        add("map_tiles_25000_1");
        add("map_tiles_25000_2");
        add("map_tiles_25000_3");
        add("map_tiles_25000_4");
        add("map_tiles_25000_5");
    }};

    public InAppPurchases() {
        // Injection must run here, before any method reads context.
        WAYApplication.getComponent().inject(this);
    }

    public void bindVendingService() {
        Log.i("WhereAreYou", "InAppPurchases.bindVendingService.");
        synchronized (connectLock) {
            // Binding starts only while no service object is held, but the count below rises on
            // every call, even when already connected.
            if (billingService == null) {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Naming the package makes the intent explicit, which bindService requires for
                // service intents on current Android.
                serviceIntent.setPackage("com.android.vending");
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            connectCount++;
        }
    }

    public void unbindVendingService() {
        Log.i("WhereAreYou", "InAppPurchases.unbindVendingService.");
        synchronized (connectLock) {
            connectCount--;
            // Unbinds only when the count reaches zero and a service is held; if
            // onServiceDisconnected already cleared it, the count still falls but unbindService is
            // not called.
            if (billingService != null && connectCount == 0) {
                connected = false;
                context.unbindService(serviceConnection);
                // Clearing the reference lets a later bindVendingService bind again.
                billingService = null;
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Retries the query while the cache is still empty, for example after an earlier failure, then
     * returns the shared cached list.
     */
    public ArrayList<SkuDetails> getSkuDetails() {
        initSkuDetails();
        return skuDetails;
    }

    /**
     * Drops the last underscore and everything after it, e.g. map_tiles_10000_2 gives
     * map_tiles_10000. An id without an underscore makes lastIndexOf return -1, and substring then
     * throws.
     */
    public String getSkuBaseName(String sku) {
        return sku.substring(0, sku.lastIndexOf("_"));
    }

    /**
     * Queries only when the cache is empty, so details from an earlier successful connection are
     * reused after reconnecting.
     */
    private void initSkuDetails() {
        if (skuDetails.size() == 0) {
            Log.i("WhereAreYou", "InAppPurchases.initSkuDetails START.");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuIds);
            try {
                // The returned Bundle is read for RESPONSE_CODE. Only 0 is treated as success; any
                // other code leaves the cache empty without logging.
                Bundle skuDetails = billingService.a(3, context.getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String rawTitle = object.getString("title");
                        // Keeps the title up to the space before the first parenthesis, e.g.
                        // 'Tiles (App)' becomes 'Tiles'. A title without '(' gives indexOf -1, so
                        // substring(0, -2) throws; the catch below reports it and stops the loop,
                        // keeping the entries added so far.
                        String title = rawTitle.substring(0, rawTitle.indexOf("(") - 1);
                        SkuDetails details = new SkuDetails(object.getString("productId"),
                                object.getString("price"), object.getString("description"), title);
                        // Only products whose id starts with map_tiles are kept.
                        if (details.getProductId().startsWith("map_tiles")) {
                            Log.i("WhereAreYou", "InAppPurchases.initSkuDetails (SKU: " + details.getProductId() + ")");
                            // Inserting at index 0 stores the details in the reverse of the
                            // DETAILS_LIST order.
                            this.skuDetails.add(0, details);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a null billingService or malformed JSON, is reported and
                // keeps whatever entries were already added. A partly filled cache is never
                // queried again, because it is no longer empty.
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Gives each call its own payload: the local time in the yyyyMMdd_HHmmss pattern, an
     * underscore, then a random UUID in its 36-character text form.
     */
    public static String newDeveloperPayload() {
        String thisDate = (new SimpleDateFormat("yyyyMMdd_HHmmss"))
                .format(new java.util.Date());
        UUID token = java.util.UUID.randomUUID();
        return thisDate + "_" + token;
    }

    /**
     * Returns null unless the service answers with code 0. A non-zero code also shows a toast with
     * that code, while an exception is only logged and reported.
     */
    public PendingIntent getBuyIntent(String sku) {
        PendingIntent pendingIntent = null;
        try {
            Log.i("WhereAreYou", "InAppPurchases.getBuyIntent (SKU: " + sku + ")");
            // Each request carries a fresh payload from newDeveloperPayload; Purchase reads a
            // developerPayload field from each purchase's JSON.
            Bundle buyIntentBundle = billingService.a(3, context.getPackageName(),
                    sku, "inapp", newDeveloperPayload());
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                Log.i("WhereAreYou", "InAppPurchases.getBuyIntent SUCCESS");
                pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            } else {
                Log.e("WhereAreYou", "InAppPurchases.getBuyIntent FAILED WITH CODE: " + response);
                Toast toast = Toast.makeText(context, "Error making purchase (code " + response + ")", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Exception e) {
            Log.e("WhereAreYou", "InAppPurchases.getBuyIntent FAILED WITH EXCEPTION: " + e.getMessage());
            FirebaseCrash.report(e);
        }
        return pendingIntent;
    }

    public ArrayList<Purchase> getPurchases() {
        return purchases;
    }

    public void updatePurchasedItems() {
        Log.i("WhereAreYou", "InAppPurchases.updatePurchasedItems START");
        // The list is cleared before the query, so after a failed query it stays empty and
        // hasPurchase returns false for every SKU.
        purchases.clear();
        try {
            String continuationToken = null;
            // Only RemoteException is caught below, so calling this while billingService is null
            // throws NullPointerException to the caller.
            Bundle ownedItems = billingService.a(3, context.getPackageName(), "inapp", continuationToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> skuList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                // The three lists are read at the same index, so they must have equal length.
                // purchaseDataList bounds the loop, and a shorter SKU or signature list would
                // throw IndexOutOfBoundsException, which is not caught here.
                for (int index = 0; index < purchaseDataList.size(); ++index) {
                    String purchaseData = purchaseDataList.get(index);
                    String signature = signatureList.get(index);
                    String sku = skuList.get(index);
                    Purchase purchase = new Purchase(sku, purchaseData, signature);
                    purchases.add(purchase);
                    Log.i("WhereAreYou", "InAppPurchases.updatePurchasedItems ITEM (SKU: " + purchase.getSku() + ", DEV PAYLOAD: "
                            + purchase.getDeveloperPayload() + ")" );
                }
            } else {
                Log.e("WhereAreYou", "InAppPurchases.updatePurchasedItems inAppBillingService.getPurchases ERROR " + response);
            }
        } catch (RemoteException ex) {
            Log.e("WhereAreYou", "InAppPurchases.updatePurchasedItems inAppBillingService.getPurchases EXCEPTION " + ex.getMessage()
                    + ", Stack: " + ex.getStackTrace());
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Exact string match against the list from the last updatePurchasedItems, scanned in order.
     */
    public boolean hasPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the service's code; if the call throws, the initial 0 is returned and the error
     * reported. The purchases list is not changed here, so hasPurchase still finds the item until
     * updatePurchasedItems runs again.
     */
    public int consume(String purchaseToken) {
        int response = 0;
        try {
            response = billingService.b(3, context.getPackageName(), purchaseToken);
            Log.e("WhereAreYou", "InAppPurchases.consume (result: " + response + ")");
        } catch (Exception e) {
            Log.e("WhereAreYou", "InAppPurchases.consume EXCEPTION " + e.getMessage());
            FirebaseCrash.report(e);
        }
        return response;
    }

    /**
     * Receives the asynchronous bind callbacks and writes the outer instance's fields directly.
     */
    private class BillingServiceConnection implements ServiceConnection {
        public void onServiceDisconnected(ComponentName name) {
            Log.i("WhereAreYou", "InAppPurchases.InAppBillingServiceConnection.onServiceDisconnected (name: " + name + ")");
            // Only the reference is cleared; connected and both cached lists keep their values
            // until the next connection or the final unbind.
            billingService = null;
        }

        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            Log.i("WhereAreYou", "InAppPurchases.InAppBillingServiceConnection.onServiceConnected (name: " + name + ")");
            // The service object must be stored before the two loading calls below, because both
            // dereference billingService.
            billingService = com.b.a.a.a_2.a_3.a(service);
            initSkuDetails();
            updatePurchasedItems();
            // Set only after both loading attempts have run, successful or not, so listeners and
            // isConnected never see a connection before the caches are fetched.
            connected = true;
            notifyListeners();
        }
    }

    public class SkuDetails {
        String productId;
        String price;
        String description;
        String title;
        int zoomLevel;

        public SkuDetails(String productId, String price, String description, String title) {
            this.productId = productId;
            this.price = price;
            this.description = description;
            this.title = title;
            String sku = getSkuBaseName(productId);
            // Takes the number between the last two underscores: map_tiles_1000_3 becomes
            // map_tiles_1000, then 1000. A non-numeric segment throws NumberFormatException out of
            // the constructor, which initSkuDetails catches.
            zoomLevel = Integer.valueOf(sku.substring(sku.lastIndexOf("_") + 1, sku.length()));
        }

        public String getPrice() {
            return price;
        }

        public String getProductId() {
            return productId;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public int getZoomLevel() {
            return zoomLevel;
        }
    }

    public class Purchase {
        String sku;
        String purchaseData;
        String developerPayload;
        String signature;

        public Purchase(String sku, String purchaseData, String signature) {
            this.sku = sku;
            this.purchaseData = purchaseData;
            this.signature = signature;
            try {
                JSONObject o = new JSONObject(purchaseData);
                // getString throws when the field is missing or the data is not JSON; the
                // exception is reported, developerPayload stays null and the other fields are
                // still set.
                developerPayload = o.getString("developerPayload");
            } catch (JSONException e) {
                FirebaseCrash.report(e);
            }
        }

        public String getSku() {
            return sku;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        public boolean isMapTile() {
            // The same prefix test initSkuDetails uses to keep products.
            return sku.startsWith("map_tiles");
        }
    }

    /**
     * This class never removes listeners and does not skip duplicates, so a listener registered
     * twice is called twice.
     */
    public void registerListener(PurchaseListener listener) {
        synchronized (listenerLock) {
            Log.i("WhereAreYou", "InAppPurchases.registerGPSListenerCallback");
            if (listeners == null) {
                listeners = new Vector<PurchaseListener>();
            }
            listeners.addElement(listener);
        }
    }

    private void notifyListeners() {
        synchronized (listenerLock) {
            if (listeners != null) {
                // Iterating a copy lets a listener register another one during its callback
                // without a ConcurrentModificationException. The callbacks run while listenerLock
                // is held, on the thread that ran onServiceConnected.
                Vector<PurchaseListener> clist = (Vector<PurchaseListener>) listeners.clone();
                for (PurchaseListener listener : clist) {
                    listener.onPurchasesUpdated();
                }
            }
        }
    }

    /**
     * Called after every service connection, once SKU and purchase loading has been attempted.
     */
    public interface PurchaseListener {
        public void onPurchasesUpdated();
    }
}
