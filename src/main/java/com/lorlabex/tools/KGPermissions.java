/*
 * Requests runtime permissions only when some are missing, and forwards permission results to
 * listeners held in a static list. isNeedRequestPermissions starts the system request; listeners
 * hear the outcome only when something passes it to onRequestPermissionsResult. The list is
 * created on first registration and dropped when the last listener leaves.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class KGPermissions {

    //权限返回回调
    private static List<ActivityCompat.OnRequestPermissionsResultCallback> callbacks;

    /**
     * 有未授予的权限时发起申请并返回true
     */
    public static boolean isNeedRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before Android M permissions come with install, so false is returned without checking.
        // One missing permission is enough to request the whole array, granted ones included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needRequest = false;
            for (String p : permissions) {
                int permissionCheck = ActivityCompat.checkSelfPermission(activity, p);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    needRequest = true;
                    break;
                }
            }
            if (needRequest) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callbacks == null || callbacks.isEmpty()) {
            return;
        }

        // A copy is iterated, so a listener may unregister itself from its callback.
        for (ActivityCompat.OnRequestPermissionsResultCallback callback : new ArrayList<>(callbacks)) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void registerRequestPermissionsResultCallback(ActivityCompat.OnRequestPermissionsResultCallback callback) {
        KGLog.d("[sdk-log-tools]", "[KGPermissions | registerRequestPermissionsResultCallback]");
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        // Adding the same listener twice makes it run twice per result, and each unregister call
        // removes one entry.
        callbacks.add(callback);
    }

    public static void unregisterRequestPermissionsResultCallback(ActivityCompat.OnRequestPermissionsResultCallback callback) {
        KGLog.d("[sdk-log-tools]", "[KGPermissions | unregisterRequestPermissionsResultCallback]");
        if (callback != null && callbacks != null) {
            callbacks.remove(callback);
            if (callbacks.isEmpty()) {
                callbacks = null;
            }
        }
    }

}
