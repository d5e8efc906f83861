/*
 * Calls UnityBridge's static methods as the game does and checks the effects through Robolectric:
 * messages logged under the Unity tag, implementation class names, PlayReview logs, started
 * activities and a finishing activity. Each test builds a fresh activity, hands it to KGTools and
 * names the receiving game object KGTools.
 */
package com.lorlabex.tools.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.play.core.review.ReviewManager;
import com.lorlabex.tools.KGTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The game's calls into com.lorlabex.tools.unity.UnityBridge. */
@RunWith(RobolectricTestRunner.class)
public class ToolsUnityBridgeTest {
    private Activity activity;

    /** A game-side handler, registered by its class name. */
    public static class GameDataHandler implements KGUnityHelper.IUpdateNativeDataHandler {
        /**
         * The test registers only the class name, so the updater handed to the handler is read
         * back through this static field.
         */
        static KGUnityHelper.Updater updater;

        @Override
        public void setUpdater(KGUnityHelper.Updater u) {
            updater = u;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        UnityBridge.setGameObject("KGTools");
    }

    @After
    public void tearDown() {
        // Clears the review flag the in-app review test sets, so it does not carry into other
        // tests.
        ReviewManager.setReviewAvailable(false);
    }

    @Test
    public void updateNativeDataHandlerSendsUpdatesToUnity() {
        UnityBridge.setUpdateNativeDataHandler(GameDataHandler.class.getName());
        // Runs work queued on the main looper before the updater is used.
        ShadowLooper.idleMainLooper();
        GameDataHandler.updater.update("{\"gold\":5}");
        // A message to Unity shows up as GameObject.method(payload), here with the object name set
        // in setUp.
        assertTrue(unityLog().contains("KGTools.nativeKGToolsUpdateDataCallback({\"gold\":5})"));
    }

    @Test
    public void findImplClassPathReadsTheNameResources() {
        assertEquals("com.lorlabex.common.view.impl.KGLoadingImpl",
                UnityBridge.findImplClassPath("com.lorlabex.common.view.KGLoading"));
        assertEquals("com.lorlabex.common.view.impl.KGHintViewImpl",
                UnityBridge.findImplClassPath("com.lorlabex.common.view.KGHintView"));
    }

    @Test
    public void inAppReviewNeedsThePlayStoreAndAStoreOffer() {
        // With no Play Store package installed, review is unsupported and opening it logs nothing
        // under PlayReview.
        assertFalse(UnityBridge.isSupportedInAppReview());
        UnityBridge.openInAppReview();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("PlayReview").isEmpty());

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        assertTrue(UnityBridge.isSupportedInAppReview());
        // Only with the Play Store package installed and a review available does opening it log,
        // exactly once.
        ReviewManager.setReviewAvailable(true);
        UnityBridge.openInAppReview();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("PlayReview").size());
    }

    @Test
    public void openAppStoreUsesMarketOrFallsBackToWeb() {
        // Nothing resolves the market: intent yet, so the store page is opened as a web URL.
        UnityBridge.openAppStore();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                web.getDataString());

        Uri market = Uri.parse("market://details?id=" + activity.getPackageName());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Once a store activity resolves the market: URI, that URI is started instead of the web
        // page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        UnityBridge.openAppStore();
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void exitAppFinishesTheActivity() {
        UnityBridge.exitApp();
        // The activity is finishing only after the main looper has run its queued work.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    private static String unityLog() {
        StringBuilder sb = new StringBuilder();
        // Joins every Unity-tagged log message, one per line, so contains can match a whole call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sb.append(item.msg).append('\n');
        return sb.toString();
    }
}
