/*
 * Answers whether the device has a connected active network, asking the system connectivity
 * service on each call.
 */
package ca.lantebex.way.whereareyou.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network comes back as null and counts as offline.
        return network != null && network.isConnected();
    }
}
