/*
 * Process-wide singleton that parses the game's JSON configuration, starts the social-login
 * helpers, and relays Activity lifecycle events to registered callbacks. Each lifecycle method
 * except onNewIntent, onActivityResult, onBackPressed, onConfigurationChanged and
 * onRequestPermissionResult stores the passed activity as the current context before notifying
 * callbacks. The data string of the launching or newest intent is cached, so a deep link that
 * arrives before a handler is set can still reach it. The helpers initialized in initWithConfig
 * receive whatever context is stored at that moment, so setContext or a lifecycle call should come
 * first.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.lorlabex.sdk.Social.KGAppleHelper;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Social.twitter.KGTwitterSDK;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.tools.KGLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KGSDK {
    private static final String LOG_TAG = KGSDK.class.getSimpleName();
    private KGSDKConfig config;
    private Activity context;
    /**
     * Runnable handed to the stored activity's UI thread on the next setContext call, then cleared
     * so it runs once.
     */
    private Runnable delayedTask;

    private DeepLinkHandler deepLinkHandler = null;
    private KGSDKLogHandler kgsdkLogHandler = null;
    /**
     * Last intent data string seen in onCreate or onNewIntent; it is replayed to a handler that is
     * set afterwards.
     */
    private String currentIntentDataString = null;

    /**
     * Callbacks run in registration order for every relayed lifecycle event.
     */
    private List<IActivityCallback> activityCallbacks = new ArrayList<IActivityCallback>(1);
    private static KGSDK instance;

    /**
     * Lazily creates the single instance on first use; later calls return the same object.
     */
    public static KGSDK getInstance() {
        if (instance == null) {
            instance = new KGSDK();
        }
        return instance;
    }

    private KGSDK() {
    }

    public void initWithConfig(String configStr) {
        try {
            KGDevice.initDeviceInfo();
            // Any key absent from the JSON leaves its field null in this new config.
            KGSDKConfig config = new KGSDKConfig();

            JSONObject jsonObj = new JSONObject(configStr);
            if (jsonObj.has(KGSDKConfig.GCM_SENDER_ID)) {
                config.setGcmSenderId(jsonObj.getString(KGSDKConfig.GCM_SENDER_ID));

            }
            if (jsonObj.has(KGSDKConfig.GOOGLE_CLIENT_ID_KEY)) {
                config.setGoogleClientId(jsonObj.getString(KGSDKConfig.GOOGLE_CLIENT_ID_KEY));
            }
            if (jsonObj.has(KGSDKConfig.GOOGLE_PLAY_IAP_BASE64_KEY)) {
                config.setGooglePlayIAPBase64Key(jsonObj.getString(KGSDKConfig.GOOGLE_PLAY_IAP_BASE64_KEY));
            }
            if (jsonObj.has(KGSDKConfig.VK_APP_ID)) {
                config.setVkAppId(jsonObj.getString(KGSDKConfig.VK_APP_ID));
            }
            if (jsonObj.has(KGSDKConfig.WECHAT_APP_ID)) {
                config.setWechatAppId(jsonObj.getString(KGSDKConfig.WECHAT_APP_ID));
            }
            if (jsonObj.has(KGSDKConfig.WECHAT_APP_SECRET)) {
                config.setWechatAppSecret(jsonObj.getString(KGSDKConfig.WECHAT_APP_SECRET));
            }
            // Nested try so a bad logEnable value only logs a warning and the rest of setup
            // continues. A value of 1 turns logging on; any other integer, such as 0 or 2, turns
            // it off.
            try {
                if (jsonObj.has("logEnable")) {
                    int logEnable = jsonObj.getInt("logEnable");
                    KGLogger.setLogEnable(logEnable == 1);
                    KGLog.setDebug(logEnable == 1);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "[initWithConfig]==> set log enable failed", e);
            }
            // Assigned only after all parsing succeeded, so invalid JSON leaves the previous
            // config in place.
            this.config = config;
            KGGooglePlusHelper.getInstance().googlePlusHelperInit(context);
            KGVKHelper.getInstance().vkHelperInit(context);
            KGWechatHelper.getInstance().wechatHelperInit(context);
            // The Twitter helper is started with a null config rather than with values from this
            // JSON.
            KGTwitterSDK.getInstance().initWithConfig(null);
            KGAppleHelper.getInstance().init();

            KGLogger.i(LOG_TAG, "[KGSDK] initWithConfig this.config = " + this.config.toString());

            if (this.kgsdkLogHandler != null) {
                this.kgsdkLogHandler.sdkLogCallback("native sdk init success.");
            }
        } catch (Exception e) {
            // Invalid JSON or a helper failure ends up here; the log handler, if set, receives the
            // exception text instead of the success message.
            KGLog.w("[sdk-log]", "[KGSDK|initWithConfig]==> parse failed", e);

            if (this.kgsdkLogHandler != null) {
                this.kgsdkLogHandler.sdkLogCallback(e.toString());
            }
        }
    }

    public void setLogEnable(boolean logEnable) {
        KGLogger.setLogEnable(logEnable);
        KGLog.setDebug(logEnable);
    }

    /**
     * Every lifecycle method except onNewIntent, onActivityResult, onBackPressed,
     * onConfigurationChanged and onRequestPermissionResult calls this, so a pending delayed task
     * runs on the first such call.
     */
    public void setContext(Activity activity) {
        this.context = activity;
        if (this.delayedTask != null) {
            this.context.runOnUiThread(delayedTask);
            this.delayedTask = null;
        }
    }

    public Activity getContext() {
        return this.context;
    }

    public void setActivityCallback(IActivityCallback callback) {
        // Null callbacks and ones already present, compared with equals, are ignored, so
        // registering twice does not double notifications.
        if (!this.activityCallbacks.contains(callback) && callback != null) {
            this.activityCallbacks.add(callback);
        }
    }

    public void setConfig(KGSDKConfig config) {
        this.config = config;
    }

    public KGSDKConfig getConfig() {
        return this.config;
    }


    /**
     * Setting a handler immediately delivers the cached intent data string. Each non-null call
     * therefore delivers the same link again, for example once after onCreate and once more if the
     * handler is replaced.
     */
    public void setDeepLinkHandler(DeepLinkHandler deepLinkHandler) {
        this.deepLinkHandler = deepLinkHandler;
        if (deepLinkHandler != null) {
            if (currentIntentDataString != null) {
                this.deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
            }
        }
    }

    public DeepLinkHandler getDeepLinkHandler() {
        return this.deepLinkHandler;
    }

    public void setKGSDKLogHandler(KGSDKLogHandler kgsdkLogHandler) {
        this.kgsdkLogHandler = kgsdkLogHandler;
    }

    public KGSDKLogHandler getKGSDKLogHandler() {
        return this.kgsdkLogHandler;
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onBackPressed() {
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onBackPressed();
            }
        }
    }

    /**
     * The intent data is cached before the handler check, so a later setDeepLinkHandler can still
     * replay it.
     */
    public void onCreate(Activity activity) {
        this.setContext(activity);
        // Uses the context just stored by setContext above, so the activity passed in is the one
        // used.
        KGDevice.initializeGooglePlayAdId(context);
        currentIntentDataString = activity.getIntent().getDataString();
        if (this.deepLinkHandler != null && currentIntentDataString != null) {
            this.deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onCreate();
            }
        }
    }

    public void onStart(Activity activity) {
        this.setContext(activity);
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onStart();
            }
        }
        KGLogger.i(LOG_TAG, "onStart activity intentAction = " + activity.getIntent().getAction());
    }

    public void onPause(Activity activity) {
        this.setContext(activity);
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onPause();
            }
        }
    }

    public void onResume(Activity activity) {
        this.setContext(activity);
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onResume();
            }
        }
    }

    public void onNewIntent(Intent intent) {
        // Unlike the other lifecycle methods, this one does not update the stored context, so the
        // ad-id lookup uses the activity saved earlier.
        KGDevice.initializeGooglePlayAdId(context);
        // A new intent without data replaces the cached string with null, so no stale link is
        // replayed later.
        currentIntentDataString = intent.getDataString();
        if (this.deepLinkHandler != null && currentIntentDataString != null) {
            this.deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onNewIntent(intent);
            }
        }
    }

    public void onStop(Activity activity) {
        this.setContext(activity);

        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onStop();
            }
        }
    }

    public void onDestroy(Activity activity) {
        this.setContext(activity);
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onDestroy();
            }
        }
    }

    public void onRestart(Activity activity) {
        this.setContext(activity);
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onRestart();
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onConfigurationChanged(newConfig);
            }
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.activityCallbacks != null) {
            for (IActivityCallback callback : this.activityCallbacks) {
                callback.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Callback contracts whose messages are plain strings; only DeepLinkHandler and
     * KGSDKLogHandler are used in this class.
     */
    public interface SocialAuthHandler {
        public void socialAuthFinish(String callbackMsg);
    }

    public interface PaymentHandler {
        public void initFinish(String callbackMsg);
        public void payFinish(String callbackMsg);
        public void consumePuchaseFinish(String callbackMsg);
    }

    public interface DeepLinkHandler {
        public void receiveDeepLinkMessage(String deepLinkString);
    }


    public interface KGSDKLogHandler {
        public void sdkLogCallback(String callbackMsg);
    }
}
