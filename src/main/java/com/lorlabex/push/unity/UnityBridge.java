/*
 * Static entry points a Unity game calls to schedule or cancel local notifications and to
 * subscribe to push events, each forwarding to the shared KGPush helper. Push events go back to
 * Unity as UnitySendMessage calls aimed at the game object named by setGameObject, so that name
 * must be set before a token or message arrives.
 */
package com.lorlabex.push.unity;

import com.lorlabex.push.KGPush;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

public class UnityBridge {

    /**
     * Name of the Unity object that receives every outgoing message; it is null until
     * setGameObject runs.
     */
    private static String GAME_OBJECT;

    public static void setGameObject(String gameObject) {
        KGLog.i("[sdk-log-push]", "[UnityBridge|setGameObject]==> ", gameObject);
        GAME_OBJECT = gameObject;
    }

    public static void sendNotification(String n, String t, String m, String s, String d, int h) {
        KGLog.i_F("[sdk-log-push]", "[UnityBridge|from-unity]==> n:{0},t:{1},m:{2},s:{3},d:{4}", n, t, m, s, d);
        // The int h is passed on unchanged to the helper but is left out of the log line above.
        KGPush.helper.sendLocalNotification(n, t, m, s, d, h);
    }

    public static void cancelAllNotification() {
        KGLog.i("[sdk-log-push]", "[UnityBridge|cancelAllNotification|from-unity]");
        KGPush.helper.cancelAllNotificationAndAlarm();
    }

    public static void setPushNotificationHandler() {
        KGLog.i("[sdk-log-push]", "[UnityBridge|setPushNotificationHandler]");
        KGPush.helper.setPushNotificationHandler(new KGPush.PushNotificationHandler() {

            @Override
            public void receivePushDeviceToken(String token) {
                KGLog.i("[sdk-log-push]", "[UnityBridge|to-unity|receivePushDeviceToken]==> token: ", token);
                // Unity calls the method with this exact name on the target object, so renaming it
                // on either side stops token delivery.
                UnityPlayer.UnitySendMessage(GAME_OBJECT, "nativePushDeviceToken", token);
            }

            @Override
            public void receivePushNotificationMessage(String pushMsg) {
                KGLog.i("[sdk-log-push]", "[UnityBridge|to-unity|receivePushNotificationMessage]==> pushMsg: ", pushMsg);
                UnityPlayer.UnitySendMessage(GAME_OBJECT, "nativePushNotificationMessage", pushMsg);
            }
        });
    }

}
