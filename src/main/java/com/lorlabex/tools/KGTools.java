package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorlabex.tools.widget.KGViewGroup;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

/**
 * Holds the current activity and app context, and small shared helpers.
 */
public final class KGTools {
    private static final String TAG = "[sdk-log-tools]";

    /** The app's package name, set with the current activity. */
    public static String pkgName;

    /**
     * Weak, so a destroyed activity can still be collected; get() then returns null.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static Context sAppContext;

    private KGTools() {}

    public static Activity getActivity() {
        return sActivity.get();
    }

    /**
     * Keeps the activity (weakly), the application context and the package name.
     */
    public static void setCurrentActivity(Activity activity) {
        // Passing null clears the activity but keeps the last app context and pkgName.
        sActivity = new WeakReference<>(activity);
        if (activity != null) {
            // The application context lives as long as the process, so keeping it holds no
            // activity.
            sAppContext = activity.getApplicationContext();
            pkgName = activity.getPackageName();
        }
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * Creates an instance of the named class through its no-arg constructor; null on failure.
     */
    public static Object create(String className) {
        try {
            // Any failure gives null: a missing class, no usable no-arg constructor, or a
            // constructor that throws.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            KGLog.w(TAG, "[KGTools|create]==> create failed: " + className, t);
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; null for null.
     */
    public static String md5(String text) {
        if (text == null) return null;
        try {
            // The checked exception for the charset name is covered by the catch.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask makes the byte unsigned: -1 gives "ff", not "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            KGLog.w(TAG, "[KGTools|md5]==> failed", e);
            return null;
        }
    }

    /**
     * Closes each stream, skipping nulls and ignoring errors.
     */
    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable c : closeables) {
            if (c == null) continue;
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes the web view from its container, destroys it and returns null for the caller's field.
     */
    public static <T extends WebView> T destroyWebView(ViewGroup container, T webView) {
        if (webView != null) {
            // The view is detached before destroy(), which expects a WebView that is no longer in
            // the view tree.
            if (container != null) container.removeView(webView);
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
        // Always returns null, so a caller can write web = destroyWebView(box, web).
        return null;
    }

    /**
     * Shows the KG window over the current activity through KGWindowManager.
     */
    public static void showKGView(KGViewGroup view) {
        KGWindowManager.show(view);
    }
}
