/*
 * Runs UnityPlayerActivity through Robolectric's controller and checks where each event ends up:
 * lifecycle steps in the SDK callback and KGActivityLifecycle listeners, back keys in a cancelable
 * KG window or the Unity player, new intents as a deep-link message or a line in the Firebase
 * message file, and storage-permission answers as savePicture2Album callbacks. Messages to Unity
 * are read from the log under UnityPlayer.TAG. Each test clears the KGSDK singleton before
 * building the activity, so callbacks set in one test do not reach another.
 */
package com.lorlabex.ww2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import androidx.core.app.ActivityCompat;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The game activity's lifecycle, new intents and savePicture2Album's permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Shared by RecordingCallback and the lifecycle listeners, so it holds one ordered trace of
     * both.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Sets KGSDK's private static instance to null, so the activity built next finds no
        // instance left by an earlier test.
        Field instance = KGSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void lifecycleReachesSdkAndBackKeyGoesToWindowOrPlayer() {
        KGSDK.getInstance().setActivityCallback(new RecordingCallback());
        // Key 1 sorts before key 2; the first callback leaving during dispatch skips no other.
        KGActivityLifecycle.instance().registerLifecycle(1, new KGActivityLifecycle.LifecycleCallback() {
            @Override
            public void onRestarted(Activity activity) {
                KGActivityLifecycle.instance().unregisterLifecycle(1);
            }
        });
        KGActivityLifecycle.instance().registerLifecycle(2, new KGActivityLifecycle.LifecycleCallback() {
            @Override
            public void onRestarted(Activity activity) {
                calls.add("onRestarted");
            }
        });
        List<InputEvent> injected = new ArrayList<>();
        // Replaces the player so events handed to it are recorded instead of reaching Unity.
        activity.mUnityPlayer = new UnityPlayer(activity) {
            @Override
            public boolean injectEvent(InputEvent event) {
                injected.add(event);
                return true;
            }
        };

        controller.pause().stop();
        controller.restart().resume();
        // Pause and stop reach the SDK callback; on restart the lifecycle listener's onRestarted
        // is recorded before the SDK callback's onRestart, then onStart and onResume follow.
        assertEquals(List.of("onPause", "onStop", "onRestarted", "onRestart", "onStart", "onResume"), calls);

        KGViewGroup window = new KGViewGroup(activity);
        window.setCancelable(true);
        KGTools.showKGView(window);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press closes the cancelable window, removing it from its parent, and the
        // key is not passed to the player.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(window.getParent());
        assertTrue(injected.isEmpty());

        // With no window left, the same event is handed to the player unchanged.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(List.of(back), injected);

        controller.pause().stop().destroy();
        // Removes listener 2 from the shared KGActivityLifecycle instance once it is no longer
        // needed.
        KGActivityLifecycle.instance().unregisterLifecycle(2);
        assertEquals("onDestroy", calls.get(calls.size() - 1));
    }

    @Test
    public void newIntentDeliversDeepLinkAndWritesFirebaseMessage() throws Exception {
        com.lorlabex.sdk.UnityBridge.setGameObjectName("KGSDK");
        com.lorlabex.sdk.UnityBridge.setDeepLinkHandler();
        // The VIEW intent's URI reaches Unity unchanged through the deep-link handler set above.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ww2://open?battle=7")));
        assertTrue(unityMessages().contains("KGSDK.receiveDeepLinkMessage(ww2://open?battle=7)"));

        File written = new File(activity.getFilesDir(), com.google.firebase.messaging.cpp.MessageWriter.FILE_NAME);
        // A message with a sender but no message_id; the single-line check below expects it to add
        // nothing to the file.
        controller.newIntent(new Intent().putExtra("from", "sender-1"));
        controller.newIntent(new Intent().putExtra("from", "sender-1").putExtra("message_id", "m-1")
                .putExtra("gift", "tank"));
        // Polls up to 50 times 100 ms for the file, then waits 200 ms more so a late second write
        // would show in the line count.
        for (int i = 0; i < 50 && !written.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        String text = new String(Files.readAllBytes(written.toPath()));
        assertTrue(text, text.contains("m-1") && text.contains("tank"));
        // Exactly one line: only the intent carrying a message_id was written.
        assertEquals(1, text.trim().split("\n").length);
    }

    @Test
    public void savePictureAsksPermissionAndSavesOnlyTheLastCallsPictureWhenGranted() throws Exception {
        com.lorlabex.tools.unity.UnityBridge.setGameObject("KGTools");
        // A real 8x8 PNG in the cache dir, the picture the granted call saves.
        File picture = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A listener that leaves on its first answer does not keep the answer from the others.
        KGPermissions.registerRequestPermissionsResultCallback(new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                KGPermissions.unregisterRequestPermissionsResultCallback(this);
            }
        });
        // The refused call's picture does not exist: saving it later would report a failure.
        com.lorlabex.tools.unity.UnityBridge.savePicture2Album(new File(activity.getCacheDir(), "refused.png").getPath());
        // The call asks for permission and sends nothing to Unity until the prompt is answered.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(unityMessages().isEmpty());
        // The denied answer reports code 1 for the refused call.
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("KGTools.nativeKGToolsSavePictureCallback({\"code\":1,\"message\":\"no permission\"})"),
                unityMessages());

        // Clears the log so the next check sees only the second call's messages.
        ShadowLog.clear();
        com.lorlabex.tools.unity.UnityBridge.savePicture2Album(picture.getPath());
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("KGTools.nativeKGToolsSavePictureCallback({\"code\":0,\"message\":\"success\"})"),
                unityMessages());
        // One insert and one message: only the granted call's picture is saved, and the refused
        // call's is not tried again.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void configurationChangeKeepsTheActivityAndReachesThePlayer() {
        List<Configuration> changes = new ArrayList<>();
        activity.mUnityPlayer = new UnityPlayer(activity) {
            @Override
            public void configurationChanged(Configuration newConfig) {
                changes.add(newConfig);
            }
        };
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller applies the change to the running activity, which must stay the same
        // instance and pass the new configuration to the player.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, changes.get(0).orientation);
    }

    /** Answers the storage prompt the way the system does, which also ends the pending request. */
    private void answerPermissionPrompt(int result) throws Exception {
        // These extras carry the permission names and results as the framework's permission prompt
        // returns them.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Activity's private dispatchActivityResult routes a result whose who string is
        // "@android:requestPermissions:" to the activity's permission-result handling, as a real
        // prompt's answer would.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, "@android:requestPermissions:", 1005, Activity.RESULT_OK, answer, "test");
    }

    private static List<String> unityMessages() {
        // Runs queued main-looper work first so sends posted there are logged before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Records only the lifecycle callbacks; the others are left empty.
     */
    private class RecordingCallback implements IActivityCallback {
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        @Override public void onBackPressed() { }
        @Override public void onCreate() { }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onNewIntent(Intent intent) { }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
        @Override public void onRestart() { calls.add("onRestart"); }
        @Override public void onConfigurationChanged(Configuration newConfig) { }
        @Override public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) { }
    }
}
