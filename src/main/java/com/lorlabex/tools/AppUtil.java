/*
 * Finishes the current activity on the UI thread, then, from inside that same UI callback,
 * schedules a process exit with status 0 through ThreadUtil with a 1000 ms argument. Each step
 * logs its own failure, and nothing happens when no activity is available.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.util.Log;

public final class AppUtil {
    private AppUtil(){

    }

    public static void exitApp() {
        Activity context = KGTools.getActivity();
        if (context == null) return;
        context.runOnUiThread(() -> {
            try {
                if (!KGTools.getActivity().isFinishing()) {
                    KGTools.getActivity().finish();
                }
            } catch (Throwable th) {
                Log.e("core.bridge", "UnityPlayer.currentActivity.finish failed", th);
            }
            ThreadUtil.runOnUI(() -> {
                try {
                    Runtime.getRuntime().exit(0);
                } catch (Throwable t) {
                    Log.e("core.bridge", "System.java.exit failed", t);
                }
            }, 1000L);
        });
    }
}
