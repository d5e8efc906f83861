/*
 * Tests UnityBridge.socialAuth for Google, VK, Twitter, Apple and WeChat, and tests
 * KGWechatHelper.pay. setUp resets the singletons, starts KGSDK with a config of client IDs, and
 * clears the log. Each test then reads its socialAuthCallback messages by position from the
 * "Unity" log. Google and VK sign-ins finish once answerStartedScreen answers the activity started
 * for a result; Twitter and Apple finish without that step. WeChat finishes through
 * WXEntryActivity and a local WeChatApiServer. tearDown clears the static device accounts, the
 * installed WeChat and the server, so the tests do not affect one another.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.lorlabex.sdk.Social.KGAppleHelper;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Social.twitter.KGTwitterSDK;
import com.lorlabex.tools.KGTools;
import com.lorlabex.ww2.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.WeChatApiServer;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vk.api.sdk.VK;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** socialAuth through each sign-in stand-in, and KGWechatHelper.pay. */
@RunWith(RobolectricTestRunner.class)
public class SocialAuthTest {
    private Activity activity;
    private WeChatApiServer server;

    @Before
    public void setUp() throws Exception {
        // fresh singletons, so each helper registers with this KGSDK and reads this config
        for (Class<?> c : new Class<?>[]{KGSDK.class, KGGooglePlusHelper.class, KGVKHelper.class,
                KGWechatHelper.class, KGAppleHelper.class, KGTwitterSDK.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The helpers are built again after the reset, so they are created against this activity
        // and the config passed to initNativeSDK below.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        KGSDK.getInstance().onCreate(activity);
        UnityBridge.setGameObjectName("SDK");
        // googleClientId becomes the "aud" claim the Google test checks. The wechatAppId and
        // wechatAppSecret match the values WeChatApiServer is started with.
        UnityBridge.initNativeSDK("{\"googleClientId\":\"g-client\",\"vkAppId\":\"51\","
                + "\"wechatAppId\":\"wx1\",\"wechatAppSecret\":\"sec\"}");
        // Clearing the log here makes index 0 in callback() the first socialAuthCallback of the
        // test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // The device accounts and installed-app version are static on these classes, so they are
        // reset after every test.
        GoogleSignInApi.setDeviceAccount(null, null, null);
        VK.setDeviceAccount(null, null, null, null);
        FirebaseAuth.getInstance().setProviderAccount("apple.com", null, null, null);
        FirebaseAuth.getInstance().setProviderAccount("twitter.com", null, null, null);
        WXAPIFactory.setInstalledApp(0);
        if (server != null) {
            server.stop();
        }
    }

    /** The JSON of the n-th socialAuthCallback, waiting for it. */
    private static JSONObject callback(int n) throws Exception {
        // Polls up to 250 rounds with a 20 ms sleep each. The log is not cleared between calls, so
        // a test's first sign-in is read as n = 0 and its second as n = 1.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            if (logs.size() > n) {
                String msg = logs.get(n).msg;
                assertTrue(msg, msg.startsWith("SDK.socialAuthCallback("));
                // 23 is the length of "SDK.socialAuthCallback(": 4 for "SDK.", 18 for the method
                // name and 1 for "(". The final ")" is cut off at the end.
                return new JSONObject(msg.substring(23, msg.length() - 1));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no socialAuthCallback #" + n);
    }

    private static String claim(String token, String key) throws Exception {
        // The whole token is decoded as URL-safe Base64 into one JSON object, and the named key is
        // read from it.
        return new JSONObject(new String(Base64.decode(token, Base64.URL_SAFE))).getString(key);
    }

    /** The sign-in screen the helper started answers; the result comes back as the activity forwards it. */
    private void answerStartedScreen(boolean google) {
        // Takes the sign-in intent the helper started for a result and sends its answer back with
        // the same request code, the way the game's activity forwards onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = google ? GoogleSignInApi.answerSignIn(started.intent) : VK.answerLogin(started.intent);
        KGSDK.getInstance().onActivityResult(started.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void googleGivesTheDeviceAccountOr42002WithoutOne() throws Exception {
        UnityBridge.socialAuth("google");
        answerStartedScreen(true);
        // With no device account set, the Google answer yields error code 42002.
        assertEquals(42002, callback(0).getInt("errorCode"));

        GoogleSignInApi.setDeviceAccount("g-7", "ann@example.com", "Ann");
        UnityBridge.socialAuth("google");
        answerStartedScreen(true);
        JSONObject ok = callback(1);
        assertEquals(0, ok.getInt("errorCode"));
        assertEquals("g-7", ok.getString("socialId"));
        assertEquals("ann@example.com", ok.getString("socialEmail"));
        assertEquals("Ann", ok.getString("socialName"));
        // the ID token was asked for the configured client id
        assertEquals("g-client", claim(ok.getString("socialToken"), "aud"));
    }

    @Test
    public void vkGivesTheAccountWithItsProfileOr43001WithoutOne() throws Exception {
        UnityBridge.socialAuth("vk");
        answerStartedScreen(false);
        // With no device account set, VK yields 43001.
        assertEquals(43001, callback(0).getInt("errorCode"));

        VK.setDeviceAccount(77, "ivan@example.com", "Ivan", "Petrov");
        UnityBridge.socialAuth("vk");
        answerStartedScreen(false);
        JSONObject ok = callback(1);
        assertEquals(0, ok.getInt("errorCode"));
        assertEquals(77, ok.getInt("socialId"));
        assertEquals("ivan@example.com", ok.getString("socialEmail"));
        // The first name and last name of the VK profile are joined with one space to make
        // socialName.
        assertEquals("Ivan Petrov", ok.getString("socialName"));
        assertTrue(ok.getString("socialToken").length() > 0);
    }

    private void firebaseProvider(String type, String providerId, int cancelCode) throws Exception {
        // These providers finish through FirebaseAuth without a started activity, so no
        // answerStartedScreen step is needed.
        UnityBridge.socialAuth(type);
        JSONObject cancel = callback(0);
        assertEquals(cancelCode, cancel.getInt("errorCode"));

        FirebaseAuth.getInstance().setProviderAccount(providerId, "u-" + type, type + "@example.com", "Bo");
        UnityBridge.socialAuth(type);
        JSONObject ok = callback(1);
        assertEquals(0, ok.getInt("errorCode"));
        assertEquals("u-" + type, ok.getString("socialId"));
        assertEquals(type + "@example.com", ok.getString("socialEmail"));
        assertEquals("Bo", ok.getString("socialName"));
        assertEquals(providerId, claim(ok.getString("socialToken"), "provider"));
    }

    @Test
    public void twitterSignsInThroughFirebaseTwitterOr44002() throws Exception {
        // an Apple account does not sign in to Twitter
        FirebaseAuth.getInstance().setProviderAccount("apple.com", "u-apple", "x@example.com", "X");
        firebaseProvider("twitter", "twitter.com", 44002);
    }

    @Test
    public void appleSignsInThroughFirebaseAppleOr46002() throws Exception {
        firebaseProvider("apple", "apple.com", 46002);
    }

    /** WeChat answers the sign-in request with code through the game's WXEntryActivity. */
    private void weChatAnswers(String code) {
        List<BaseReq> received = WXAPIFactory.getReceivedRequests();
        // Takes the most recent request WeChat received, which must be the SendAuth.Req from this
        // sign-in.
        SendAuth.Req req = (SendAuth.Req) received.get(received.size() - 1);
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        // The request's state is copied back, as a real reply would carry it.
        resp.state = req.state;
        WXAPIFactory.answer(resp);
        // Answering the request starts an activity. The intent must resolve through the manifest,
        // and the WXEntryActivity built from it must finish at once.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull("WXEntryActivity is in the manifest", activity.getPackageManager().resolveActivity(started, 0));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, started).setup().get();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatCodeBecomesTheUserThroughTheWeChatServerOr45002() throws Exception {
        // Port 0 lets the server pick a free port. The app ID and secret match the config from
        // setUp, and code "C-1" maps to openid "o-1" with the name "Wei".
        server = new WeChatApiServer(0, "wx1", "sec").addUser("C-1", "o-1", "Wei");
        WXAPIFactory.setInstalledApp(570425345);
        UnityBridge.socialAuth("wechat");
        weChatAnswers("C-1");
        JSONObject ok = callback(0);
        assertEquals(0, ok.getInt("errorCode"));
        assertEquals("o-1", ok.getString("socialId"));
        assertEquals("Wei", ok.getString("socialName"));
        assertTrue(ok.getString("socialToken").length() > 0);

        UnityBridge.socialAuth("wechat");
        // "C-2" was never added to the server, so exchanging it fails and the sign-in reports
        // 45002.
        weChatAnswers("C-2");
        assertEquals(45002, callback(1).getInt("errorCode"));
    }

    @Test
    public void weChatPaySendsThePayReqOnlyToAWeChatThatSupportsPay() throws Exception {
        String payInfo = "{\"appid\":\"wx1\",\"partnerid\":\"p-1\",\"prepayid\":\"pp-1\",\"noncestr\":\"n-1\","
                + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"S-1\"}";
        // No WeChat is marked installed yet, so pay only shows a toast.
        KGWechatHelper.getInstance().pay(payInfo, "ext");
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
        // This installed version is not enough for pay, so no request reaches WeChat. The list
        // being empty also shows that the toast call sent nothing.
        WXAPIFactory.setInstalledApp(570425344);
        KGWechatHelper.getInstance().pay(payInfo, "ext");
        assertTrue(WXAPIFactory.getReceivedRequests().isEmpty());

        WXAPIFactory.setInstalledApp(570425345);
        // Only this version, one higher, lets pay through, and exactly one request is sent.
        KGWechatHelper.getInstance().pay(payInfo, "ext");
        List<BaseReq> sent = WXAPIFactory.getReceivedRequests();
        assertEquals(1, sent.size());
        PayReq req = (PayReq) sent.get(0);
        // Each payInfo key maps to a PayReq field: appid to appId, partnerid to partnerId,
        // prepayid to prepayId, noncestr to nonceStr, timestamp to timeStamp, package to
        // packageValue, sign to sign. The second argument to pay becomes extData.
        assertEquals("wx1|p-1|pp-1|n-1|1700000000|Sign=WXPay|S-1|ext", String.join("|", req.appId, req.partnerId,
                req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign, req.extData));
    }
}
