// Stand-in for the Google Play in-app billing service, which is not served. Billing is not
// rebuilt: this answers unpaid. SKU details are computed from the ids, buy intents are refused
// with code 3 (billing unavailable), and nothing is owned unless a test calls addPurchase.
package com.b.a.a;

import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BillingStandIn implements a_2 {

    static final BillingStandIn INSTANCE = new BillingStandIn();

    private static final List<String[]> purchases = new ArrayList<String[]>(); // {sku, payload, token}

    public static void addPurchase(String sku, String developerPayload, String purchaseToken) {
        synchronized (purchases) {
            purchases.add(new String[]{sku, developerPayload, purchaseToken});
        }
    }

    public static void reset() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                if (!id.startsWith("map_tiles_")) {
                    continue;
                }
                String rest = id.substring("map_tiles_".length());
                int end = rest.indexOf('_');
                int tiles = Integer.parseInt(end < 0 ? rest : rest.substring(0, end));
                try {
                    JSONObject o = new JSONObject();
                    o.put("productId", id);
                    o.put("price", String.format(Locale.US, "$%.2f", tiles / 1000.0));
                    o.put("description", "A pack of " + tiles + " map tiles for offline maps.");
                    o.put("title", tiles + " map tiles (Whizz)");
                    details.add(o.toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 3);
        return result;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (purchases) {
            for (String[] p : purchases) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("productId", p[0]);
                    o.put("developerPayload", p[1]);
                    o.put("purchaseToken", p[2]);
                    data.add(o.toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                skus.add(p[0]);
                // Each signature is an empty string, where the real service signs every purchase's
                // data.
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    @Override
    public int b(int apiVersion, String packageName, String purchaseToken) {
        synchronized (purchases) {
            for (Iterator<String[]> it = purchases.iterator(); it.hasNext(); ) {
                if (it.next()[2].equals(purchaseToken)) {
                    it.remove();
                    return 0;
                }
            }
        }
        return 8;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
