package com.lorlabex.ww2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlabex.server.NoticeServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the game activity under Robolectric and does the game scripts' part (sets the
 * bridges' game objects, initialises the sdk and the notice, reads some device values, asks for the
 * push token), then prints every message that went back through UnitySendMessage. Not a test: its
 * name keeps it out of `mvn test`. Arguments: -Dsdk.config, -Dnotice.lang, -Dnotice.fpid, -Dnotice.dot.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean gives false when -Dnotice.dot is unset; the server is stopped in the
        // finally block.
        NoticeServer server = new NoticeServer(0).serve(0, true, Boolean.getBoolean("notice.dot"),
                "/notice/index.html", "<html><body>Notice</body></html>");
        try {
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            com.lorlabex.sdk.UnityBridge.setGameObjectName("KGSDK");
            com.lorlabex.notice.unity.UnityBridge.setGameObject("KGNotice");
            com.lorlabex.push.unity.UnityBridge.setGameObject("KGPush");
            com.lorlabex.tools.unity.UnityBridge.setGameObject("KGTools");

            com.lorlabex.sdk.UnityBridge.setKGSDKLogHandler();
            // Without -Dsdk.config the SDK starts with {"logEnable":0}.
            com.lorlabex.sdk.UnityBridge.initNativeSDK(System.getProperty("sdk.config", "{\"logEnable\":0}"));
            System.out.println("deviceId=" + com.lorlabex.sdk.UnityBridge.getDeviceId()
                    + " os=" + com.lorlabex.sdk.UnityBridge.getOsName() + " " + com.lorlabex.sdk.UnityBridge.getOsVersion()
                    + " resolution=" + com.lorlabex.sdk.UnityBridge.getResolutionInfo()
                    + " language=" + com.lorlabex.sdk.UnityBridge.getDeviceLanguage());

            // Property values go into this JSON unescaped, so they must hold no quote or
            // backslash.
            com.lorlabex.notice.unity.UnityBridge.init("{\"noticeBaseUrl\":\"" + server.getBaseUrl() + "\","
                    + "\"userInfo\":{\"gameId\":\"ww2\",\"lang\":\"" + System.getProperty("notice.lang", "en") + "\","
                    + "\"fpid\":\"" + System.getProperty("notice.fpid", "10001") + "\",\"pkgChannel\":\"google\"}}");
            com.lorlabex.push.unity.UnityBridge.setPushNotificationHandler();

            // Waits at most 50 rounds of 100 ms, running the main looper each time, for three
            // Unity messages; it prints whatever has arrived when the wait ends.
            for (int i = 0; i < 50 && ShadowLog.getLogsForTag(UnityPlayer.TAG).size() < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                System.out.println("UnitySendMessage " + item.msg);
            }
        } finally {
            server.stop();
        }
    }
}
