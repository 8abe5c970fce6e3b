/* Stand-in for the ad SDK's logger: it writes through android.util.Log. */
package com.adkit.sdk.log;

import android.util.Log;

public class AdLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
