/*
 * Turns push data into system notifications. handleRemotePush first forwards a remote push's data
 * map to the registered KGPush handler as one JSON string. It shows a notification only when the
 * app is in the background and the data has a non-empty message. Tapping that notification opens
 * the launch activity with the JSON and REMOTE_NOTIFICATION_ACTION, which KGPush reads on resume.
 * LocalPushNotify also uses showNotification, which builds the notification and creates its
 * channel on Android O and later.
 */
package com.lorlabex.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;

import java.util.Map;

import org.json.JSONObject;

public final class KGPushUtil {

    /**
     * Google推送, 显示通知栏
     */
    public static void handleRemotePush(Context context, Map<String, String> data) {

        // Stays null unless a handler is registered. The launch intent then carries a null
        // gcm_message extra, and KGPush delivers no remote message for that tap.
        String pushMessageBatch = null;
        try {
            if (KGPush.helper.getPushHandler() != null) {
                JSONObject json = new JSONObject();
                // Each key and value of the push data becomes a string field of a single JSON
                // object.
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    JsonUtil.put(json, entry.getKey(), entry.getValue());
                }
                pushMessageBatch = json.toString();
                KGPush.helper.getPushHandler().receivePushNotificationMessage(pushMessageBatch);
            }
        } catch (Exception e) {
            KGLog.w(KGPush.TAG, "[KGPushUtil|handleRemotePush]==> receive push notification msg failed", e);
        }

        // In the foreground only the handler call above takes place; no notification is shown.
        if (KGActivityLifecycle.isAppInForeground) {
            KGLog.d(KGPush.TAG, "[KGPushUtil|handleRemotePush]==> isAppInForeground: true, don't show notification");
            return;
        }

        String msg = data.get("message");
        if (TextUtils.isEmpty(msg)) {
            KGLog.w(KGPush.TAG, "[KGPushUtil|handleRemotePush]==> msg is null");
            return;
        }

        PackageManager pm = context.getPackageManager();
        // Uses the drawable named kg_gcm_icon when the app includes one. getIdentifier returns 0
        // when it is absent, and the app icon is used instead.
        int drawableId = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
        if (drawableId == 0) {
            drawableId = context.getApplicationInfo().icon;
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The launch intent is null when the package has no launcher activity, and in that case it
        // is passed to showNotification unchanged.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.putExtra("gcm_message", pushMessageBatch);
            intent.setAction(KGPush.REMOTE_NOTIFICATION_ACTION);
        }
        showNotification(context, data.get("title"), msg, drawableId, soundUri, intent);
    }

    /**
     * Shows one notification that opens intent when tapped. It does nothing on devices matched by
     * inAndroidNDeviceBlackList or for an empty msg. Any failure while building or posting is
     * logged instead of thrown.
     */
    public static void showNotification(Context context, String title, String msg, int smallIcon, Uri soundUri, Intent intent) {
        if (inAndroidNDeviceBlackList()) {
            KGLog.w(KGPush.TAG, "[KGPushUtil|showNotification]==> in android n device black list, don't show");
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            KGLog.w(KGPush.TAG, "[KGPushUtil|showNotification]==> msg is empty");
            return;
        }

        try {
            KGLog.i_F(KGPush.TAG, "[KGPushUtil|showNotification]==> t:{0}, m:{1}, s:{2}", title, msg, soundUri);

            // Casting milliseconds since boot to int keeps the low 32 bits. The value is both the
            // notification id and the PendingIntent request code, so notifications posted in
            // different milliseconds do not replace each other.
            int notifyId = (int) SystemClock.elapsedRealtime();
            // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
            PendingIntent pi = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_ONE_SHOT);
            ApplicationInfo gameInfo = context.getApplicationInfo();

            String appName;
            // An empty title falls back to the application label from the package manager.
            if (TextUtils.isEmpty(title)) {
                appName = gameInfo.loadLabel(context.getPackageManager()).toString();
            } else {
                appName = title;
            }

            Notification notification;
            // On O and later the builder takes the package name as its channel id, matching the
            // channel created below. Older versions use the builder without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(context, context.getPackageName())
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), gameInfo.icon)) // 显示大图标
                        .setContentTitle(appName)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundUri) // 设置声音
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pi)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).build();
            } else {
                notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), gameInfo.icon)) // 显示大图标
                        .setContentTitle(appName)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundUri) // 设置声音
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pi)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).build();
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On O and later the channel's settings govern sound, lights and vibration. Creating a
            // channel whose id already exists does not change its importance, sound or vibration,
            // so these values apply only the first time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getPackageName();
                NotificationChannel channel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("LorlaBex Games");
                channel.enableLights(true);
                channel.setLightColor(Color.WHITE);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                channel.setSound(soundUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                );
                nm.createNotificationChannel(channel);
            }
            nm.notify(notifyId, notification);

        } catch (Exception e) {
            KGLog.e(KGPush.TAG, "[KGPushUtil|showNotification]==> show notification failed", e);
        }
    }

    /**
     * True only on API level N devices whose model string contains the listed name.
     */
    private static boolean inAndroidNDeviceBlackList() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N && Build.MODEL.contains("Galaxy Tab");
    }

}
