package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main looper or on a new background thread.
 */
public final class ThreadUtil {
    private ThreadUtil() {}

    public static void runOnUI(Runnable runnable) {
        // A new Handler each call; the runnable goes to the end of the main queue.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnUI(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    public static void start(Runnable runnable) {
        // A new thread per call, with no pooling.
        new Thread(runnable, "kg-tools-worker").start();
    }
}
