/*
 * Mirrors twelve Activity callbacks with their parameters; no method has a default body, so every
 * implementer must define all of them.
 */
package com.lorlabex.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity events that KGSDK relays to each registered helper (see KGSDK.setActivityCallback).
 */
public interface IActivityCallback {
    void onCreate();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Gets the request code plus the permissions and their grant results as parallel arrays.
     */
    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
