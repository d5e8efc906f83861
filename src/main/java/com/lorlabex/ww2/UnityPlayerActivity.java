/*
 * Hosts the Unity player as the activity's entire content view and relays Android callbacks to it
 * and to the KGSDK singleton and helper tools. mUnityPlayer is the shared state: onCreate builds
 * it, and the lifecycle, memory, configuration, focus and input callbacks then forward to it.
 * Permission and activity results go to the SDK and the lifecycle or permission helpers.
 * onNewIntent also treats incoming extras as a possible push message and records it on a worker
 * thread.
 */
package com.lorlabex.ww2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    /**
     * Assigned in onCreate and used without null checks by the later callbacks, so every forward
     * here assumes onCreate has already run.
     */
    protected UnityPlayer mUnityPlayer;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KGActivityLifecycle.instance().onActivityResult(this, requestCode, resultCode, data);
        KGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any player this instance still holds is quit and released before super.onCreate, so a
        // second player is never built alongside it.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
        KGTools.setCurrentActivity(this);
        KGSDK.getInstance().onCreate(this);
        // The "unity" extra passes through the overridable hook and is written back before the
        // UnityPlayer is constructed, so the player reads the adjusted arguments from the intent.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // From API 28, content may extend into the short-edge display cutout, and the decor view
        // lays out full screen with stable insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

    }

    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        this.setIntent(intent);
        KGSDK.getInstance().onNewIntent(intent);
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }

        final RemoteMessage message = new RemoteMessage(data);
        // A message lacking either its sender or its id is dropped without being written.
        if (message.getFrom() == null || message.getMessageId() == null) {
            return;
        }

        // The write runs off the main thread, and any exception is logged and swallowed, so a
        // failed write never reaches the activity.
        ThreadUtil.start(() -> {
            try {
                MessageWriter.defaultInstance().writeMessage(getApplicationContext(), message, true, intent.getData());
            } catch (Exception e) {
                KGLog.e("[sdk-log]", "[UnityPlayerActivity|onNewIntent]==> write message failed", e);
            }

        });
    }

    protected void onDestroy() {
        // The player is torn down before the framework and SDK are told the activity is destroyed.
        mUnityPlayer.destroy();
        super.onDestroy();
        KGSDK.getInstance().onDestroy(this);
    }

    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        KGActivityLifecycle.instance().onPaused(this);
        KGSDK.getInstance().onPause(this);
    }

    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        KGActivityLifecycle.instance().onResumed(this);
        KGSDK.getInstance().onResume(this);
    }

    protected void onStart() {
        super.onStart();
        KGTools.setCurrentActivity(this);
        KGSDK.getInstance().onStart(this);
    }

    protected void onStop() {
        super.onStop();
        KGSDK.getInstance().onStop(this);
    }

    protected void onRestart() {
        super.onRestart();
        KGActivityLifecycle.instance().onRestarted(this);
        KGSDK.getInstance().onRestart(this);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go first to KGPermissions and then to the SDK; neither call can stop
        // the other.
        KGPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        KGSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Other trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // ACTION_MULTIPLE key events go straight to Unity
    public boolean dispatchKeyEvent(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events skip the default dispatch, and Unity's return value alone decides whether
        // they count as handled.
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When KGWindowManager claims the back press, the event is consumed and Unity never
        // receives it.
        return keyCode == KeyEvent.KEYCODE_BACK && KGWindowManager.isConsumeBackPressed() || mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touch and generic motion events go only to Unity, whose result is returned as the
        // handled flag.
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Subclass hook for editing Unity's command line; it returns the value unchanged here, which
     * is null when the intent has no "unity" extra.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
