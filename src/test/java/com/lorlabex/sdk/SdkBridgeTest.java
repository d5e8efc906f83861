/*
 * Calls the sdk UnityBridge the way the game does, after start() has built an activity, created a
 * fresh KGSDK singleton and named the Unity game object SDK. Outcomes are read from Robolectric's
 * log, where messages to Unity appear under the tag Unity and the sdk's own log under KGSDK. They
 * are also read from shadows of dialogs, the notification manager, started activities and the
 * display. The order in start() matters: the singleton is cleared before the activity and
 * onCreate, so an intent such as a deep link is seen by the new instance.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlabex.tools.KGTools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The sdk UnityBridge as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class SdkBridgeTest {
    private Activity activity;

    /** Starts a game activity the way UnityPlayerActivity drives KGSDK, with a fresh KGSDK. */
    static Activity start(Intent intent) throws Exception {
        // Sets the private static instance field to null by reflection, so that getInstance()
        // below builds a new KGSDK instead of reusing the one from an earlier test.
        Field instance = KGSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        KGTools.setCurrentActivity(activity);
        // onCreate receives the activity built with the given intent, which is how a deep link in
        // that intent reaches KGSDK.
        KGSDK.getInstance().onCreate(activity);
        UnityBridge.setGameObjectName("SDK");
        return activity;
    }

    static List<String> logs(String tag) {
        // The log messages for one tag, oldest first.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String lastUnity() {
        List<String> unity = logs("Unity");
        // null when nothing has been sent to Unity yet.
        return unity.isEmpty() ? null : unity.get(unity.size() - 1);
    }

    @Before
    public void setUp() throws Exception {
        activity = start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void initNativeSdkReportsSuccessOrTheParseErrorToTheLogHandler() {
        UnityBridge.setKGSDKLogHandler();
        // A full config with logEnable 1 turns the sdk log on.
        UnityBridge.initNativeSDK("{\"googleClientId\":\"g-1\",\"vkAppId\":\"51\",\"googlePlayIAPBase64Key\":\"k\","
                + "\"gcmSenderId\":\"s\",\"wechatAppId\":\"wx1\",\"wechatAppSecret\":\"sec\",\"logEnable\":1}");
        assertEquals("SDK.nativeSDKLogCallback(native sdk init success.)", lastUnity());
        assertEquals("wx1", KGSDK.getInstance().getConfig().getWechatAppId());
        assertEquals("51", KGSDK.getInstance().getConfig().getVkAppId());
        // logEnable 1 turned the sdk log on; the logged config masks the secret
        assertTrue(logs("KGSDK").stream().anyMatch(m -> m.contains("wechatAppSecret='***'") && !m.contains("sec'")));

        // With logging off and the log cleared, an empty config still succeeds and writes nothing
        // under KGSDK.
        UnityBridge.setLogEnable(false);
        ShadowLog.clear();
        UnityBridge.initNativeSDK("{}");
        assertEquals("SDK.nativeSDKLogCallback(native sdk init success.)", lastUnity());
        assertTrue(logs("KGSDK").isEmpty());

        // Malformed JSON reports the parse exception text through the same callback instead of
        // success.
        UnityBridge.initNativeSDK("{not json");
        assertTrue(lastUnity(), lastUnity().startsWith("SDK.nativeSDKLogCallback(org.json.JSONException"));
    }

    @Test
    public void showMessageBoxShowsTitleMessageAndADismissingButton() {
        // The last argument is left empty in both calls.
        UnityBridge.showMessageBox("Notice", "Server is down", "OK", "");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A second box is opened before the first is dismissed; each stays showing until its own
        // button is clicked.
        UnityBridge.showMessageBox("Later", "Second box", "Fine", "");
        ShadowLooper.idleMainLooper();
        Dialog later = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<TextView> texts = new ArrayList<>();
        // Collects every visible TextView in the first dialog's window, to find the title, the
        // message and the button.
        collect(dialog.getWindow().getDecorView(), texts);
        List<String> shown = texts.stream().map(t -> t.getText().toString()).collect(Collectors.toList());
        assertTrue(shown.toString(), shown.contains("Notice") && shown.contains("Server is down"));
        TextView ok = texts.stream().filter(t -> "OK".contentEquals(t.getText())).findFirst().get();
        // Only the first dialog closes; the later one is still showing.
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(later.isShowing());
    }

    private static void collect(View view, List<TextView> out) {
        // Invisible TextViews are skipped, so hidden text in the dialog layout is not counted.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void notificationStateAndSettingsScreen() {
        assertTrue(UnityBridge.isNotificationEnable());
        // Notifications start enabled in this test; turning them off in the shadow flips the
        // bridge's answer.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(UnityBridge.isNotificationEnable());

        UnityBridge.openNotificationSetting();
        // The started intent must name the app notification settings screen and carry this app's
        // package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void assetsConfigIsTheAssetTextOrNull() {
        // An existing asset comes back as its text; here it is the offline notice page, which
        // holds a closeWindow link.
        assertTrue(UnityBridge.getAssetsJsonConfig("notice-offline/offline.html").contains("/closeWindow"));
        // A missing path and a null path both give null rather than an exception.
        assertNull(UnityBridge.getAssetsJsonConfig("no/such.json"));
        assertNull(UnityBridge.getAssetsJsonConfig(null));
    }

    @Test
    public void notchComesFromTheDisplayCutoutAndMiuiPreinstallIsFalseElsewhere() {
        // The default test display has no cutout, so the notch checks give false and 0, and the
        // MIUI preinstall check is false.
        assertFalse(UnityBridge.isMiuiPreinstallApp());
        assertFalse(UnityBridge.isNotchScreen());
        assertEquals(0, UnityBridge.getNotchWidth());

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(84, 0, 0, 0), null, null, null, null));
        assertTrue(UnityBridge.isNotchScreen());
        assertEquals(84, UnityBridge.getNotchWidth());
    }

    @Test
    public void deepLinkThatCameBeforeTheHandlerIsDeliveredWhenItIsSet() throws Exception {
        // Restarts with a deep link intent; nothing goes to Unity until a handler is set.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ww2://open?gift=1")));
        assertTrue(logs("Unity").isEmpty());

        UnityBridge.setDeepLinkHandler();
        // Setting the handler delivers the held link, and only that link.
        assertEquals(List.of("SDK.receiveDeepLinkMessage(ww2://open?gift=1)"), logs("Unity"));

        // Once the handler is set, a new intent is delivered at once.
        KGSDK.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ww2://open?gift=2")));
        assertEquals("SDK.receiveDeepLinkMessage(ww2://open?gift=2)", lastUnity());
    }
}
