// Stand-in for Firebase Crash Reporting, which is not served: reports are only written to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable t) {
        Log.e("FirebaseCrash", "report", t);
    }

    public static void log(String message) {
        Log.w("FirebaseCrash", message);
    }
}
