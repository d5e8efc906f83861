/*
 * Runs the WeChat login and payment steps for KGSDK. wechatHelperInit reads the app id and secret
 * from the KGSDK config and creates and registers the WeChat API object. wechatLogin sends an auth
 * request tagged with a state value, and onWechatAuthFinish checks that state in the response it
 * receives. A valid code is then exchanged over HTTP for an access token and openid, and after
 * that for the user profile. The handler receives errorCode 0 with socialId, socialName and
 * socialToken, or errors 45001, 45002 or 45003 through socialAuthCallback. pay and
 * IsPaymentSupported use wxAPI directly, so they need a successful init first.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * authCode, authToken and authOpenId are overwritten at each step of every login, so overlapping
 * logins share the same fields.
 */
public class KGWechatHelper implements IActivityCallback {

    private static KGWechatHelper instance = null;
    private static final String LOG_TAG = KGWechatHelper.class.getSimpleName();

    /**
     * Public, mutable value sent as the state of each auth request and compared with the state in
     * the response. If it changes between the request and the response, the response is rejected
     * with 45001.
     */
    public static String Wechat_Request_State = "kg_wechat_sdk";

    /**
     * Stays null unless the KGSDK config is present. Both id and secret must be non-null for init
     * to succeed, and both go into the token-exchange URL.
     */
    private String wechatAppID = null;
    private String wechatAppSecret = null;

    /**
     * Null until init succeeds. wechatLogin checks the init flag before using it, but pay and
     * IsPaymentSupported do not.
     */
    public IWXAPI wxAPI = null;

    /**
     * 微信授权码
     */
    private String authCode = null;

    /**
     * 微信授权 Token
     */
    private String authToken = null;

    /**
     * The openid from the token response, used together with authToken in the profile request.
     */
    private String authOpenId = null;

    /**
     * 是否初始化完成
     */
    private boolean isWechatHelperInit = false;

    /**
     * Set by each wechatLogin call; socialAuthCallback skips the call when it is null.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    public static KGWechatHelper getInstance() {
        if (instance == null) {
            instance = new KGWechatHelper();
        }

        return instance;
    }

    /**
     * wechat init
     */
    public void wechatHelperInit(Activity activity) {

        // Returns here once init has succeeded. A missing id or secret, or an exception, leaves
        // the flag false so a later call can try again.
        if (isWechatHelperInit) {
            return ;
        }

        try {
            // Registered before the config check, so the callback stays registered even when init
            // fails.
            KGSDK.getInstance().setActivityCallback(this);

            // 从 KGSDK 获取 AppID、AppSecret
            if (KGSDK.getInstance().getConfig() != null) {
                wechatAppID = KGSDK.getInstance().getConfig().getWechatAppId();
                wechatAppSecret = KGSDK.getInstance().getConfig().getWechatAppSecret();
            }

            KGLogger.i(LOG_TAG, "[KGWechatHelper] wechatAppID = " + wechatAppID);

            // AppID、AppSecret 获取成功
            if (wechatAppID != null && wechatAppSecret != null) {
                // The API is created from the KGSDK context and the app id is registered; the flag
                // is set only after both steps succeed.
                wxAPI = WXAPIFactory.createWXAPI(KGSDK.getInstance().getContext(), wechatAppID);
                wxAPI.registerApp(wechatAppID);

                isWechatHelperInit = true;
            } else {
                Log.e(LOG_TAG, "[KGWechatHelper] wechatHelperInit: WechatSDK not been init !");
            }
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGWechatHelper|wechatHelperInit]==> wechat init failed", e);
        }
    }

    public void wechatLogin(KGSDK.SocialAuthHandler callback) {
        // Without a successful init the method returns and the handler is never called.
        if (!isWechatHelperInit) {
            Log.e(LOG_TAG, "[KGWechatHelper] wechatLogin: WechatSDK not been init !");
            return ;
        }

        // 设置回调通知
        socialAuthHandler = callback;

        // If WeChat is not installed, a toast is shown and the handler gets 45001 at once.
        // Otherwise the result arrives later through onWechatAuthFinish.
        if (!wxAPI.isWXAppInstalled()) {
            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            socialAuthCallback(45001, "wechat not installed");
        }
        else {
            final SendAuth.Req req = new SendAuth.Req();
            // Requests the user-info scope, which the later sns/userinfo request relies on.
            req.scope="snsapi_userinfo";
            req.state = Wechat_Request_State;
            wxAPI.sendReq(req);
        }
    }

    /** 微信 Auth SDK 授权完成回调处理
     * @param baseResp      微信回调结果
     */
    public void onWechatAuthFinish(BaseResp baseResp) {

        // Maps WeChat result codes to handler codes: a user cancel gives 45003, while a denial or
        // any other code gives 45001. Only ERR_OK goes on to the token exchange.
        switch (baseResp.errCode) {
            // 登录成功，得到 Auth Code
            case BaseResp.ErrCode.ERR_OK:
                // The cast expects an auth response; any other response type passed here throws a
                // ClassCastException.
                SendAuth.Resp resp = ((SendAuth.Resp) baseResp);
                String code = resp.code;
                String state = resp.state;
                KGLogger.i("WXEntryActivity", "WXEntryActivity onResp code = " + code + " state = " + state + " url = " + resp.url + " lang = " + resp.lang + " country = " + resp.country);

                // 检查 Auth Code
                if (Wechat_Request_State.equals(state) && code != null) {
                    // 处理微信回调结果
                    onReceivedWechatAuthCode(code);
                } else {
                    // A state that differs from Wechat_Request_State, or a null code, is reported
                    // as a connect error.
                    socialAuthCallback(45001, "wechat connect error");
                }
                break;
            // 登录取消
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                socialAuthCallback(45003, "wechat user cancel");
                break;
            // 登录被拒绝
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                socialAuthCallback(45001, "wechat connect error");
                break;
            default:
                socialAuthCallback(45001, "wechat connect error");
                break;
        }
    }

    /** 微信回调 授权码处理
     * @param code      微信授权码
     */
    public void onReceivedWechatAuthCode(String code) {
        KGLogger.i(LOG_TAG, "setWechatAuthCode code = " + code);
        // The code is stored before the exchange. A null code stops the flow here without any
        // handler call.
        authCode = code;

        if (authCode != null) {
            requestWechatTokenWithCode(authCode);
        }
    }

    /** 使用获取的微信授权码，向微信服务器申请用户授权 Token
     * @param code      微信授权码
     */
    public void requestWechatTokenWithCode(String code) {
        // 组织云端服务器地址
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + wechatAppID + "&secret=" + wechatAppSecret + "&code=" + code + "&grant_type=authorization_code";

        KGLogger.i(LOG_TAG, "requestWechatTokenWithCode appid = " + wechatAppID);

        // 请求云端服务器，申请授权 Token
        new KGRequest().get()
                .url(url)
                .callback(new Callback() {

                    @Override
                    public void onResponse(KGResponse response) {

                        // The token JSON goes straight to getWechatUserInfo. A body without
                        // access_token or openid lands in that method's catch and is reported as
                        // 45002.
                        KGLogger.i(LOG_TAG, "requestWechatTokenWithCode response = " + response);

                        // 处理请求返回结果
                        getWechatUserInfo(response.toJSONObject());
                    }

                    @Override
                    public void onError(KGResponse response) {
                        // A failed token request is reported with the same 45002 code as a failed
                        // profile request.
                        socialAuthCallback(45002, "wechat get user info error");
                    }
                })
                .start();
    }

    /** 使用微信服务器返回的授权 Token，获取微信用户信息
     * @param jsonObject        微信服务器返回的授权 Token
     */
    public void getWechatUserInfo(JSONObject jsonObject) {

        try {
            // getString throws if either key is missing, and the outer catch turns that into
            // 45002. The values are kept in fields for the profile callback.
            authToken = jsonObject.getString("access_token");
            authOpenId = jsonObject.getString("openid");

            // 云端服务器地址
            String url = "https://api.weixin.qq.com/sns/userinfo?openid=" + authOpenId + "&access_token=" + authToken;

            KGLogger.i(LOG_TAG, "getWechatUserInfo openid = " + authOpenId);

            //  请求云端服务器
            new KGRequest().get()
                    .url(url)
                    .callback(new Callback() {

                        @Override
                        public void onResponse(KGResponse response) {
                            try {
                                String strResponse = response.string();
                                KGLogger.i(LOG_TAG, "getWechatUserInfo response = " + strResponse);

                                // 获取返回数据
                                JSONObject jsonObject = new JSONObject(strResponse);
                                // getString throws if openid or nickname is absent, so such a body
                                // reaches the catch below and is reported as 45002.
                                String openId = jsonObject.getString("openid");
                                String nickname = jsonObject.getString("nickname");

                                // 构建返回权限结果
                                JSONObject authInfo = new JSONObject();
                                // On success errorCode is 0, socialId comes from the profile's
                                // openid, socialName from nickname and socialToken from the token
                                // step; no errorMessage is set.
                                authInfo.put("errorCode", 0);
                                if (openId != null) {
                                    authInfo.put("socialId", openId);
                                }
                                if (nickname != null) {
                                    authInfo.put("socialName", nickname);
                                }
                                if (authToken != null) {
                                    authInfo.put("socialToken", authToken);
                                }

                                socialAuthHandler.socialAuthFinish(authInfo.toString());
                            } catch (Exception e) {
                                socialAuthCallback(45002, "wechat get user info error");
                            }

                        }

                        @Override
                        public void onError(KGResponse response) {
                            socialAuthCallback(45002, "wechat get user info error");
                        }
                    })
                    .start();
        } catch (Exception e) {
            socialAuthCallback(45002, "wechat get user info error");
        }
    }

    /**
     * Builds an object with errorCode and errorMessage and sends its string to the handler if one
     * is set; JSON errors are only printed. For example, (45003, "wechat user cancel") gives
     * {"errorCode":45003,"errorMessage":"wechat user cancel"}.
     */
    private void socialAuthCallback(int code, String msg) {
        try {
            JSONObject authInfo = new JSONObject();
            authInfo.put("errorCode", code);
            authInfo.put("errorMessage", msg);
            if (socialAuthHandler != null) {
                socialAuthHandler.socialAuthFinish(authInfo.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 微信支付
     */
    public void pay(String payInfo, String extData) {

        // Returns without any callback when WeChat is missing or does not support payment.
        if (!IsPaymentSupported())
            return;

        try {
            JSONObject payInfoJson = new JSONObject(payInfo);

            Date nowTime = new Date();
            String timeStamp = "" + nowTime.getTime() / 1000;
            Log.d(LOG_TAG, "TimeStamp:" + timeStamp);

            PayReq req = new PayReq();
            // payInfo must be a JSON object with appid, partnerid, prepayid, noncestr, timestamp,
            // package and sign. A missing key throws, and the payment is dropped after the error
            // is logged.
            req.appId = payInfoJson.getString("appid");
            req.partnerId = payInfoJson.getString("partnerid");
            req.prepayId = payInfoJson.getString("prepayid");
            req.nonceStr = payInfoJson.getString("noncestr");
            req.timeStamp = payInfoJson.getString("timestamp");
            req.packageValue = payInfoJson.getString("package");
            req.sign = payInfoJson.getString("sign");
            // extData is passed into the request unchanged.
            req.extData = extData;

            // The outcome is not returned here; it comes back later as a response object.
            wxAPI.sendReq(req);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * 检查当前微信是否存在,并且是否支持支付
     */
    public boolean IsPaymentSupported() {

        // When WeChat is absent, shows the install toast and returns false. Otherwise it compares
        // the app's supported API level with a fixed threshold.
        if (!wxAPI.isWXAppInstalled()) {

            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            return false;
        }

        boolean isPaySupported = wxAPI.getWXAppSupportAPI() >= 570425345;
        if (!isPaySupported) {
            Log.d(LOG_TAG, "api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT returned false");
        }
        return isPaySupported;
    }

    /**
     * 支付完成回调处理
     */
    public void onWechatPurchaseFinish(BaseResp resp) {
        // The cast requires a PayResp, so any other response type throws. A null transaction is
        // recorded as "invalid".
        PayResp paymentResp = (PayResp) resp;

        Map<String, String> info = new HashMap<>();
        info.put("errCode", "" + paymentResp.errCode);
        info.put("errStr", paymentResp.errStr);
        info.put("prepayId", paymentResp.prepayId);
        info.put("transaction", paymentResp.transaction != null ? paymentResp.transaction : "invalid");
    }

    /**
     * The lifecycle hooks from here to the end are empty; this helper does not react to activity
     * events.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
