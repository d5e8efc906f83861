/*
 * Static helpers for the bridge: notification status and its settings screen, asset text, a MIUI
 * preinstall check and the display cutout. getAssetsJsonConfig picks KGSDK's context, else
 * KGTools' application context. Both cutout helpers go through getCutout, which hides the
 * API-level differences.
 */
package com.lorlabex.sdk.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;

import androidx.core.app.NotificationManagerCompat;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Notification settings, asset text, MIUI preinstall and display cutout helpers for the bridge.
 */
public class KGUtils {
    private static final String TAG = "[sdk-log-utils]";

    public static boolean isNotificationEnable(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens this app's notification settings screen (the app details screen before Android 8).
     */
    public static void goToSetting(Context context) {
        Intent intent;
        // Android 8 added a per-app notification settings screen addressed by a package extra;
        // older versions open the app details page from a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The text of an asset file (UTF-8), or null when it cannot be read.
     */
    public static String getAssetsJsonConfig(String path) {
        Context context = KGSDK.getInstance().getContext() != null ? KGSDK.getInstance().getContext() : KGTools.getAppContext();
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read returns -1, so a file of any size is
            // read whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes once at the end, so a multi-byte UTF-8 character split across two chunks
            // stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            KGLog.w(TAG, "[KGUtils|getAssetsJsonConfig]==> read failed: " + path, e);
            return null;
        } finally {
            // Runs on success and failure; when open itself fails, in is still null and closeIO
            // skips it.
            KGTools.closeIO(in);
        }
    }

    /**
     * Asks MIUI's miui.os.MiuiInit.isPreinstalledPackage by reflection; false on other systems.
     */
    public static boolean isMiuiPreinstallApp(String packageName) {
        try {
            Class<?> miuiInit = Class.forName("miui.os.MiuiInit");
            Object result = miuiInit.getMethod("isPreinstalledPackage", String.class).invoke(null, packageName);
            // Boolean.TRUE.equals turns a null or non-Boolean result into false; without MIUI,
            // Class.forName throws and the catch, which takes any Throwable, returns false.
            return Boolean.TRUE.equals(result);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isNotchScreen(Activity activity) {
        return getCutout(activity) != null;
    }

    /**
     * The largest safe inset of the display cutout in pixels, 0 without one.
     */
    public static int getNotchWidth(Activity activity) {
        DisplayCutout cutout = getCutout(activity);
        if (cutout == null) {
            return 0;
        }
        // Takes the largest of the four insets whichever edge the cutout is on, e.g. left 0, right
        // 0, top 96, bottom 0 gives 96.
        return Math.max(Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()),
                Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()));
    }

    private static DisplayCutout getCutout(Activity activity) {
        // Cutout APIs exist from Android 9, so older versions and a null activity report no
        // cutout.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        // From Android 10 the Display gives the cutout directly; on Android 9 it comes from the
        // decor view's insets, which are null until the view is attached, so an early call finds
        // no cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return activity.getWindowManager().getDefaultDisplay().getCutout();
        }
        android.view.WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
