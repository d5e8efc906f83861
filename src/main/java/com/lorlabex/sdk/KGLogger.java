package com.lorlabex.sdk;

import android.util.Log;

/**
 * The sdk's switchable logger: messages reach android.util.Log only while logging is enabled.
 */
public class KGLogger {
    /**
     * Off by default, so nothing is logged until setLogEnable(true) is called.
     */
    private static boolean logEnable = false;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void i(String tag, String msg) {
        if (logEnable) {
            Log.i(tag, msg);
        }
    }
}
