/*
 * Tests local and remote push through the push UnityBridge, Robolectric's alarm and notification
 * shadows, and KGFirebaseMessagingService started directly with intents. Whether the app counts as
 * in the background is set by hand through KGActivityLifecycle onStarted and onStopped calls.
 * Notifications are expected only once no started activity remains. A tap is simulated by building
 * an activity from the notification's saved content intent and calling onResumed, which must
 * forward the push data to Unity exactly once. Messages to Unity are read from the log tag Unity
 * and filtered by the Push game object and method name.
 */
package com.lorlabex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lorlabex.push.impl.KGFirebaseMessagingService;
import com.lorlabex.push.unity.UnityBridge;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGTools;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Local and remote push through the push UnityBridge and the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        // Marks the test activity as started, so the app begins in the foreground.
        KGActivityLifecycle.instance().onStarted(activity);
        // Shadows of the system services, used to see scheduled alarms and posted notifications.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        UnityBridge.setGameObject("Push");
    }

    private static List<String> sent(String method) {
        String prefix = "Push." + method + "(";
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                // Keeps only the argument between the prefix and the final ')'.
                out.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return out;
    }

    /** The last message sent to the Unity method after main-looper work has run. */
    private static String last(String method) {
        // Runs pending main-looper work first, so callbacks queued by the call under test have
        // been logged.
        ShadowLooper.idleMainLooper();
        List<String> messages = sent(method);
        assertFalse(method + " never came", messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    private static void deliver(Intent intent) {
        // Creates the service and starts it with the intent; idling afterwards runs anything it
        // posted to the main thread.
        Robolectric.buildService(KGFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void localNotificationShowsOnlyInBackgroundAndItsTapReachesUnity() throws Exception {
        UnityBridge.setPushNotificationHandler();
        UnityBridge.sendNotification("daily", "Rewards", "Come back", "gift-1", "bell", 60);
        // The alarm must lie at least 50,000 ms after the current time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 50_000);

        // Firing while the activity is still started posts nothing.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());

        // With the only started activity now stopped, the same alarm shows a notification titled
        // by the second argument.
        KGActivityLifecycle.instance().onStopped(activity);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Rewards", shown.extras.getString(Notification.EXTRA_TITLE));

        // The notification's content intent is rebuilt into a new activity, as a tap would do.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Activity relaunched = Robolectric.buildActivity(Activity.class, tap).setup().get();
        KGTools.setCurrentActivity(relaunched);
        KGActivityLifecycle.instance().onResumed(relaunched);
        // The click message carries the fourth sendNotification argument as data, with
        // isClickNotification true.
        JSONObject json = new JSONObject(last("nativePushNotificationMessage"));
        assertTrue(json.getBoolean("isClickNotification"));
        assertEquals("gift-1", json.getString("data"));

        // Delivered once: neither the next token answer nor a later resume sends it again.
        UnityBridge.setPushNotificationHandler();
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent("nativePushNotificationMessage").size());
        KGActivityLifecycle.instance().onResumed(relaunched);
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent("nativePushNotificationMessage").size());
    }

    @Test
    public void cancelAllNotificationClearsNotificationsAndAlarms() {
        // Two alarms with empty data and icon, plus one notification posted directly, give 2
        // alarms and 1 notification to clear.
        UnityBridge.sendNotification("a", "T", "one", "", "", 30);
        UnityBridge.sendNotification("b", "T", "two", "", "", 90);
        KGPushUtil.showNotification(activity, "T", "shown", activity.getApplicationInfo().icon, null, new Intent());
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(1, notifications.size());

        // One call removes both the pending alarms and the shown notification.
        UnityBridge.cancelAllNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.size());
    }

    @Test
    public void deviceTokenReachesUnityAlsoWhenNoActivityExistsYetAndOnRefresh() {
        // Without a current activity the token is held back, and 2 s of looper time pass with
        // nothing sent.
        KGTools.setCurrentActivity(null);
        UnityBridge.setPushNotificationHandler();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(sent("nativePushDeviceToken").isEmpty());

        // Once an activity is set, one more second delivers exactly one token.
        KGTools.setCurrentActivity(activity);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> tokens = sent("nativePushDeviceToken");
        assertEquals(1, tokens.size());
        String token = tokens.get(tokens.size() - 1);
        assertFalse(token.isEmpty());

        // Asked again, the token service answers with the token it made once.
        UnityBridge.setPushNotificationHandler();
        assertEquals(token, last("nativePushDeviceToken"));

        // A NEW_TOKEN intent with a token extra is forwarded to Unity as the new token.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fresh-token"));
        assertEquals("fresh-token", last("nativePushDeviceToken"));
    }

    @Test
    public void remoteMessageReachesHandlerAndShowsNotificationOnlyInBackground() throws Exception {
        UnityBridge.setPushNotificationHandler();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender-1").putExtra("message_id", "m-1")
                .putExtra("title", "War news").putExtra("message", "Base attacked").putExtra("battle", "42");
        deliver(message);
        // Data extras are sent as JSON fields and from is left out; while the app is in the
        // foreground, no notification is shown.
        JSONObject json = new JSONObject(last("nativePushNotificationMessage"));
        assertEquals("42", json.getString("battle"));
        assertEquals("Base attacked", json.getString("message"));
        assertFalse(json.has("from"));
        assertEquals(0, notifications.size());

        // Another activity of the app started before this one stopped: still in the foreground.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // The second activity starts before the first stops, so one started activity remains and
        // delivery still shows nothing.
        KGActivityLifecycle.instance().onStarted(next);
        KGActivityLifecycle.instance().onStopped(activity);
        deliver(message);
        assertEquals(0, notifications.size());

        // Now no started activity remains, so the message shows a notification whose title comes
        // from the title extra.
        KGActivityLifecycle.instance().onStopped(next);
        deliver(message);
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("War news", shown.extras.getString(Notification.EXTRA_TITLE));

        Activity relaunched = Robolectric.buildActivity(Activity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // Counted before resuming, to prove that the click sends exactly one more message.
        int before = sent("nativePushNotificationMessage").size();
        KGActivityLifecycle.instance().onResumed(relaunched);
        JSONObject clicked = new JSONObject(last("nativePushNotificationMessage"));
        assertEquals(before + 1, sent("nativePushNotificationMessage").size());
        assertTrue(clicked.getBoolean("isClickNotification"));
        assertEquals("42", clicked.getString("battle"));
    }
}
