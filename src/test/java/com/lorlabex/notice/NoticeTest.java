/*
 * Drives the notice module only through its Unity bridge: init with a base URL and user info, JSON
 * messages such as openNoticeUI, and cleanAllNoticeWindow. A local NoticeServer serves the notice
 * page and the init answer, and it records the last query and the number of init requests.
 * Messages to Unity are read back from the log tag Unity, and each must target
 * Notice.nativeNoticeCallback with code 0. Init answers arrive asynchronously, so tests wait with
 * waitUnity, and every index into the message list assumes the order init, open, close, init.
 */
package com.lorlabex.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlabex.notice.unity.UnityBridge;
import com.lorlabex.notice.view.KGNoticeView;
import com.lorlabex.server.NoticeServer;
import com.lorlabex.tools.KGTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** init, openNoticeUI and cleanAllNoticeWindow through the notice UnityBridge. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * The query that the page URL and the init request must carry: gameid, lang, fpid and
     * pkg_channel come from the user info passed to init, while platform and sdk are not in that
     * input.
     */
    private static final String QUERY = "?gameid=g1&lang=en&fpid=f9&platform=android&pkg_channel=gp&sdk=1.0";
    /**
     * Asks for a notice window; action and bi_track_key come back as action and track_key in the
     * openNotice event.
     */
    private static final String OPEN =
            "{\"method\":\"openNoticeUI\",\"parameters\":{\"action\":\"a1\",\"bi_track_key\":\"k1\"}}";
    private NoticeServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        // A fresh config for each test, so state from an earlier test's init does not carry over.
        KGNoticeConfig.setInstance(new KGNoticeConfig());
        UnityBridge.setGameObject("Notice");
        // With these arguments, init reports isNotice true and isDot false, as the first test
        // checks.
        server = new NoticeServer(0).serve(0, true, false, "/notice/index.html", "<html>notice</html>");
        // Cleared so that message indices start at zero in each test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initReportsTheServerFlags() throws Exception {
        init(server.getBaseUrl());
        JSONObject data = data(waitUnity(1, 200).get(0));
        assertEquals("initNotice", data.getString("type"));
        assertTrue(data.getBoolean("isNotice"));
        assertFalse(data.getBoolean("isDot"));
        // substring(1) drops the leading '?', since the server records the query without it.
        assertEquals(QUERY.substring(1), server.getLastQuery());
    }

    @Test
    public void initFailuresReportFalseAndAnEmptyBaseUrlSendsNothing() throws Exception {
        // Reconfigured with 7 as the first argument; both flags then come back false even though
        // the flag arguments are true.
        server.serve(7, true, true, "/notice/index.html", "");
        init(server.getBaseUrl());
        JSONObject data = data(waitUnity(1, 200).get(0));
        assertFalse(data.getBoolean("isNotice") || data.getBoolean("isDot"));
        // Stopped right after it is made, so init against its base URL must fail, and that failure
        // also reports false flags.
        NoticeServer dead = new NoticeServer(0);
        dead.stop();
        init(dead.getBaseUrl());
        data = data(waitUnity(2, 200).get(1));
        assertFalse(data.getBoolean("isNotice") || data.getBoolean("isDot"));
        // An empty base URL sends no message at all: after 20 steps the count is still 2.
        init("");
        assertEquals(2, waitUnity(3, 20).size());
    }

    @Test
    public void openNoticeUIShowsThePageAndClosesThroughCloseViewOrUrl() throws Exception {
        // Before any init, opening adds no notice view.
        UnityBridge.sendMessage(OPEN);
        assertEquals(0, noticeViews().size());
        init(server.getBaseUrl());
        waitUnity(1, 200);
        UnityBridge.sendMessage(OPEN);
        KGNoticeView view = noticeViews().get(0);
        WebView web = find(view, WebView.class).get(0);
        // The page URL is the base URL, then the page path, then the same query that init used.
        assertEquals(server.getBaseUrl() + "/notice/index.html" + QUERY, shadowOf(web).getLastLoadedUrl());
        // Message 0 is initNotice and message 1 is the openNotice event.
        JSONObject bi = data(unity().get(1));
        assertEquals("openNotice", bi.getString("event"));
        assertEquals("k1", bi.getString("track_key"));
        assertEquals("a1", bi.getString("action"));

        // A load error shows the offline page, whose refresh link reloads the failed URL.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The failed URL given here is expected back later, when the refresh link is followed.
        client.onReceivedError(web, -2, "down", "http://127.0.0.1:9/gone");
        // The offline page appears only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/notice-offline/offline.html?"));
        // Returning true means the WebView does not load the refresh link itself; instead the last
        // failed URL is loaded again.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://lorlabex.cms.com/refresh"));
        assertEquals("http://127.0.0.1:9/gone", shadowOf(web).getLastLoadedUrl());

        ViewGroup panel = (ViewGroup) web.getParent();
        // The last child of the panel that holds the WebView is taken as the close control.
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        assertEquals(0, noticeViews().size());
        // Closing adds two messages, closeNotice at index 2 and a fresh initNotice at index 3,
        // which is why the server has seen 2 init requests.
        List<String> sent = waitUnity(4, 200);
        assertEquals("closeNotice", data(sent.get(2)).getString("event"));
        assertEquals("initNotice", data(sent.get(3)).getString("type"));
        assertEquals(2, server.getInitRequests());

        UnityBridge.sendMessage(OPEN);
        web = find(noticeViews().get(0), WebView.class).get(0);
        // A URL whose path is closeWindow closes the window, whatever its host or query.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x.org/closeWindow?a=1"));
        assertEquals(0, noticeViews().size());
        // Seven messages in all: init, open, close and init from the first round, then open, close
        // and init from this one.
        waitUnity(7, 200);
    }

    @Test
    public void cleanAllNoticeWindowClosesEveryNoticeWindow() throws Exception {
        init(server.getBaseUrl());
        waitUnity(1, 200);
        UnityBridge.sendMessage(OPEN);
        // Two opens in a row stack two separate notice windows.
        UnityBridge.sendMessage(OPEN);
        assertEquals(2, noticeViews().size());
        UnityBridge.cleanAllNoticeWindow();
        assertEquals(0, noticeViews().size());
        // The 7 is one init, two opens and four messages from closing both windows.
        waitUnity(7, 200);
    }

    /**
     * The init JSON is built by string concatenation, so baseUrl must not contain a quote.
     */
    private static void init(String baseUrl) {
        UnityBridge.init("{\"noticeBaseUrl\":\"" + baseUrl + "\",\"userInfo\":"
                + "{\"gameId\":\"g1\",\"lang\":\"en\",\"fpid\":\"f9\",\"pkgChannel\":\"gp\"}}");
    }

    private List<KGNoticeView> noticeViews() {
        return find(activity.getWindow().getDecorView(), KGNoticeView.class);
    }

    /**
     * A depth-first search in child order that also includes the starting view itself.
     */
    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The messages sent to Unity so far, each checked to go to Notice.nativeNoticeCallback. */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Fails the test on any Unity message aimed at another object or method.
            assertTrue(item.msg, item.msg.startsWith("Notice.nativeNoticeCallback("));
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper (50 ms a step, at most `steps` steps) until n messages reached Unity. */
    private static List<String> waitUnity(int n, int steps) throws InterruptedException {
        // Each step advances the looper by 50 ms, then sleeps 20 ms of real time so work on other
        // threads can finish. With 200 steps that is at most 10 s of looper time.
        for (int i = 0; i < steps && unity().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return unity();
    }

    private static JSONObject data(String message) throws Exception {
        // Takes the text between the first '(' and the last ')', so parentheses inside the JSON do
        // not cut it short.
        String json = message.substring(message.indexOf('(') + 1, message.lastIndexOf(')'));
        JSONObject envelope = new JSONObject(json);
        // Every callback must carry code 0; only its data object is returned.
        assertEquals(0, envelope.getInt("code"));
        return envelope.getJSONObject("data");
    }
}
