// Stand-in for Splunk Mint crash reporting, which is not served: the session start and handled exceptions are only logged.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
        Log.d("Mint", "initAndStartSession");
    }

    public static void logException(Exception e) {
        Log.e("Mint", "handled exception", e);
    }
}
