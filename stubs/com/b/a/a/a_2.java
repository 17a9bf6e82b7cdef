// Stand-in for the Google Play in-app billing service interface (IInAppBillingService, with the
// obfuscated names the app calls), which is not served. Billing is not rebuilt: the stand-in
// (BillingStandIn) answers unpaid - it lists SKU details, refuses buy intents and owns nothing
// unless a test adds a purchase.
package com.b.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {

    /** SKU details for the ids in the "ITEM_ID_LIST" of skusBundle. */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Buy intent. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** Owned purchases. */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Consume a purchase. */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class a_3 {
        /** Returns the shared stand-in, whatever binder the host hands over. */
        public static a_2 a(IBinder binder) {
            return BillingStandIn.INSTANCE;
        }
    }
}
