/*
 * Receives the alarm broadcasts scheduled by KGPush.sendLocalNotification and shows them as
 * notifications while the app is in the background. Only intents that have extras and
 * LOCAL_NOTIFICATION_ACTION get through; a boot broadcast or any other action is dropped.
 */
package com.lorlabex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;

public class LocalPushNotify extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // In the foreground the alarm is dropped without a notification, and nothing is delivered
        // to the push handler here.
        if (KGActivityLifecycle.isAppInForeground) {
            KGLog.i(KGPush.TAG, "[LocalPushNotify|onReceive]==> app in foreground");
            return;
        }
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                return;
            }
            if (!KGPush.LOCAL_NOTIFICATION_ACTION.equals(action)) {
                return;
            }
            String title = bundle.getString("title");
            String msg = bundle.getString("message");
            String data = bundle.getString("data");
            KGLog.i_F(KGPush.TAG, "[LocalPushNotify|onReceive]==> t:{0}, m:{1}, d:{2}", title, msg, data);

            ApplicationInfo appInfo = context.getApplicationInfo();
            int drawableId = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
            if (drawableId == 0) {
                drawableId = appInfo.icon;
            }
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The tap opens the launch activity with only the data extra and the local action.
            // KGPush.handlePushOnResumed reads these to flag the message as a clicked
            // notification; name, title and message are not copied over.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if(launchIntent!=null){
                launchIntent.putExtra("data", data);
                launchIntent.setAction(KGPush.LOCAL_NOTIFICATION_ACTION);
            }

            KGPushUtil.showNotification(context, title, msg, drawableId, soundUri, launchIntent);
        }
    }
}
