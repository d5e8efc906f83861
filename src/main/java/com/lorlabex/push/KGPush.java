/*
 * Holds the app's push-notification state. It schedules and cancels local notifications through
 * AlarmManager, gets the device push token through a subclass, and passes tokens and
 * clicked-notification messages to a registered PushNotificationHandler. The single instance
 * helper is created by reflection, and the static block registers its lifecycle callback, so every
 * activity resume runs handlePushOnResumed. A message found on resume before a handler is set is
 * kept in mLaunchIntentData or mFCMPushMessage. The token listener delivers it once
 * getDevicePushToken reports a token.
 */
package com.lorlabex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.Calendar;

import org.json.JSONObject;

public abstract class KGPush {

    public  static final String LOCAL_NOTIFICATION_ACTION          = "com.lorlabex.local.notification.action";
    public  static final String REMOTE_NOTIFICATION_ACTION         = "com.lorlabex.remote.notification.action";
    /**
     * The single shared instance, built from a class name. The static block uses it right away, so
     * a null result makes loading KGPush fail.
     */
    public  static final KGPush helper                             = (KGPush) KGTools.create("com.lorlabex.push.impl.KGPushImpl");
    public  static final String TAG                                = "[sdk-log-push]";
    private PushNotificationHandler mPushNotificationHandler;
    private String mPushToken,
            mLaunchIntentData,
            mFCMPushMessage;
    /**
     * Next request code for a local alarm PendingIntent. It starts at 0 and only grows, so each
     * scheduled notification gets its own code.
     */
    private       int    mRequestCode;
    static {
        KGActivityLifecycle.instance().registerLifecycle(helper.mLifecycleCallback);
    }
    protected KGPush() {

    }
    private KGActivityLifecycle.ILifecycleCallback mLifecycleCallback = new KGActivityLifecycle.LifecycleCallback() {
        @Override
        public void onResumed(Activity activity) {
            handlePushOnResumed(activity);
        }
    };

    /**
     * Stores the handler and starts token retrieval. With no current activity it retries every 500
     * ms on the main thread until one exists, then asks the subclass for the token.
     */
    public void setPushNotificationHandler(PushNotificationHandler pushHandler) {
        mPushNotificationHandler = pushHandler;
        if (KGTools.getActivity() == null) {
            new Handler(Looper.getMainLooper()).postDelayed(obtainDelayCallbackPushInfoTask(), 500);
        } else {
            getDevicePushToken(obtainPushTokenSuccessListener());
        }
    }

    public void sendLocalNotification(String msgName, String title, String msg, String data, String soundName, int delayTimeInSeconds) {
        try {
            Context context = KGTools.getAppContext();
            Intent intent = new Intent(context, LocalPushNotify.class);
            intent.setAction(LOCAL_NOTIFICATION_ACTION);
            intent.putExtra("name", msgName);
            intent.putExtra("title", title);
            intent.putExtra("message", msg);
            intent.putExtra("data", data);
            intent.putExtra("soundName", soundName);
            // Post-increment: the first notification uses code 0 and the second uses 1, which
            // leaves mRequestCode at 2. Distinct codes keep FLAG_UPDATE_CURRENT from overwriting
            // an alarm that is still pending.
            int requestCode = mRequestCode++;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // The alarm fires at the current wall-clock time plus delayTimeInSeconds. RTC_WAKEUP
            // wakes the device to send the broadcast to LocalPushNotify.
            calendar.add(Calendar.SECOND, delayTimeInSeconds);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            KGLog.e(TAG, "[PushHelper|sendLocalNotification]==> send notification failed", e);
        }
    }

    public void cancelAllNotificationAndAlarm() {
        try {
            NotificationManager nm = (NotificationManager) KGTools.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Throwable e) {
            KGLog.e(TAG, "[UnityBridge|cancelAllNotificationAndAlarm]==> cancel notification failed", e);
        }
        Activity act = KGTools.getActivity();
        AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(act, LocalPushNotify.class);
        intent.setAction(LOCAL_NOTIFICATION_ACTION);
        // Walks the codes from mRequestCode down to 0; with mRequestCode at 2 it cancels codes 2,
        // 1 and 0. A PendingIntent with the same component, action and code matches the scheduled
        // one, because extras are ignored in that match. mRequestCode is not reset, so later
        // alarms keep using higher codes.
        int requestCode = mRequestCode;
        while (requestCode >= 0) {
            try {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(act, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                KGLog.w(TAG, "[KGPush|cancelAllNotificationAndAlarm]==> cancel alarm failed", e);
            }
            requestCode--;
        }
    }

    /**
     * Forwards the refreshed token only when a handler is set and a first token has already
     * arrived through the listener. The new token is not stored in mPushToken.
     */
    public void refreshPushToken(String token) {
        KGLog.i(TAG, "[KGPush|refreshPushToken]==> token: ", token);
        if (mPushNotificationHandler != null && mPushToken != null) {
            mPushNotificationHandler.receivePushDeviceToken(token);
        }
    }

    public interface PushNotificationHandler {
        void receivePushDeviceToken(String token);

        void receivePushNotificationMessage(String message);
    }

    public PushNotificationHandler getPushHandler() {
        return mPushNotificationHandler;
    }

    /**
     * Implemented by the subclass. It must call the listener's onToken with the device token,
     * which also triggers delivery of any stored messages.
     */
    protected abstract void getDevicePushToken(OnPushTokenSuccessListener listener);

    private Runnable obtainDelayCallbackPushInfoTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (KGTools.getActivity() == null) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                } else {
                    getDevicePushToken(obtainPushTokenSuccessListener());
                }
            }
        };
    }

    private OnPushTokenSuccessListener obtainPushTokenSuccessListener() {
        return new OnPushTokenSuccessListener() {
            @Override
            public void onToken(String token) {
                // The token is stored before the handler check, so refreshPushToken can later see
                // that a token has arrived.
                mPushToken = token;
                if (mPushNotificationHandler == null) {
                    return;
                }
                if (!TextUtils.isEmpty(mPushToken)) {
                    mPushNotificationHandler.receivePushDeviceToken(token);
                }
                // Messages captured on resume before a handler existed are delivered once here and
                // then cleared.
                if (mLaunchIntentData != null) {
                    mPushNotificationHandler.receivePushNotificationMessage(mLaunchIntentData);
                    mLaunchIntentData = null;
                }
                if (mFCMPushMessage != null) {
                    mPushNotificationHandler.receivePushNotificationMessage(mFCMPushMessage);
                    mFCMPushMessage = null;
                }
            }
        };
    }

    /**
     * Runs on every resume. It clears notifications and alarms, then turns the launch intent into
     * at most two messages, one for a local notification and one for a remote push. Each is
     * delivered now or stored for the token listener.
     */
    private void handlePushOnResumed(Activity activity) {
        cancelAllNotificationAndAlarm();
        String pushMsg = null;
        Bundle bundle = activity.getIntent().getExtras();
        JSONObject json = null;
        if (bundle != null && !bundle.isEmpty()) {
            json = new JSONObject();
            JsonUtil.put(json, "name", bundle.getString("name"));
            JsonUtil.put(json, "title", bundle.getString("title"));
            JsonUtil.put(json, "message", bundle.getString("message"));
            String data = bundle.getString("data");
            JsonUtil.put(json, "data", data);
            KGLog.i(TAG, "[KGPushHelper|onResumed]==> intentData: ", data);
        }
        // Extras without any of the notification's keys, such as a remote push launch, are no
        // local notification message.
        if (json != null && json.length() == 0) {
            json = null;
        }
        // A tap on a local notification arrives with the action that LocalPushNotify sets, and it
        // is flagged as a click even when no extras remain.
        String action = activity.getIntent().getAction();
        if (LOCAL_NOTIFICATION_ACTION.equals(action)) {
            if (json == null) {
                json = new JSONObject();
            }
            JsonUtil.put(json, "isClickNotification", true);
        }
        if (json != null) {
            pushMsg = json.toString();
        }
        // Overwritten on each resume, so an undelivered message is replaced, or set to null when
        // this intent carries none.
        mLaunchIntentData = pushMsg;
        if (mPushNotificationHandler != null && pushMsg != null) {
            mPushNotificationHandler.receivePushNotificationMessage(pushMsg);
            mLaunchIntentData = null;
            // Extras and the local action are removed only after delivery, so a later resume with
            // the same intent does not send the message again.
            activity.getIntent().removeExtra("data");
            activity.getIntent().removeExtra("name");
            activity.getIntent().removeExtra("title");
            activity.getIntent().removeExtra("message");
            if (LOCAL_NOTIFICATION_ACTION.equals(action)) {
                activity.getIntent().setAction(null);
            }
        }
        // The remote payload is the JSON string that KGPushUtil.handleRemotePush put into the
        // launch intent. isClickNotification is added only when the remote action is also set.
        String fcmPush = activity.getIntent().getStringExtra("gcm_message");
        if (fcmPush != null && REMOTE_NOTIFICATION_ACTION.equals(action)) {
            json = JsonUtil.buildJSONObject(fcmPush);
            JsonUtil.put(json, "isClickNotification", true);
            fcmPush = json.toString();
        }
        mFCMPushMessage = fcmPush;
        if (mPushNotificationHandler != null && fcmPush != null) {
            mPushNotificationHandler.receivePushNotificationMessage(fcmPush);
            mFCMPushMessage = null;
            activity.getIntent().removeExtra("gcm_message");
        }
    }

    public interface OnPushTokenSuccessListener {
        void onToken(String token);
    }
}
