// Stand-in for Splunk Mint's (obfuscated) exception reporter, which is not served: handled exceptions are only logged.
package com.splunk.mint;

import android.util.Log;

public class v {
    public static void a(Exception e) {
        Log.e("Mint", "handled exception", e);
    }
}
