/*
 * Wraps the VK Android SDK login for KGSDK's social sign-in and reports each outcome as a JSON
 * string to a SocialAuthHandler. vkHelperInit registers this singleton as KGSDK's activity
 * callback and initializes VK once. vkLogin stores the caller's handler and opens the VK login
 * screen. The activity result comes back through onActivityResult, and VK hands it to onLogin or
 * onLoginFailed. A valid token leads to a users.get request, and the handler then gets errorCode 0
 * with the id, email and token, plus a name when one is known; other outcomes give errorCode 43001
 * or 43002 with an errorMessage.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only onActivityResult does any work; the other lifecycle hooks are empty because the VK login
 * flow needs only the activity result.
 */
public class KGVKHelper implements IActivityCallback {

    private static final String LOG_TAG = KGVKHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused, so the init flag and the stored
     * handler live on this one object.
     */
    private static KGVKHelper instance = null;

    /**
     * VK 登录回调结果处理器
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    /**
     * VK Helper 是否初始化完成
     */
    private boolean isVKHelperInit = false;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private KGVKHelper() {

    }

    public static KGVKHelper getInstance() {
        if (instance == null) {
            instance = new KGVKHelper();
        }
        return instance;
    }

    /**
     * Vk Helper 初始化
     */
    public void vkHelperInit(Activity activity) {

        // A second call returns here, so registration and VK.initialize happen at most once. If an
        // earlier attempt threw, the flag is still false and this call tries again.
        if (isVKHelperInit) {
            return ;
        }

        try {
            // Registration happens before VK.initialize. If initialize throws, the callback stays
            // registered, but onActivityResult ignores results because the flag is still false.
            KGSDK.getInstance().setActivityCallback(this);
            VK.initialize(activity);
            isVKHelperInit = true;
            KGLog.d("[sdk-log]", "[KGVKHelper|vkHelperInit]==> vk init");
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGVKHelper|vkHelperInit]==> vk init failed", e);
        }
    }

    /**
     * VK 登录
     * @param callback      VK 登录回调处理
     */
    public void vkLogin(KGSDK.SocialAuthHandler callback) {
        KGLogger.i(LOG_TAG, "[KGVKHelper]: vkLogin");
        // Without init the method returns silently and the handler is never called, so the caller
        // gets no result at all.
        if (!isVKHelperInit) {
            Log.e(LOG_TAG, "[KGVKHelper]: VKSDK not been init !");
            return ;
        }

        // Drops any stored VK session before the login starts, so a previously saved token is not
        // reused for this attempt.
        VK.logout();
        // Each call replaces the handler, so a result from an earlier login that is still pending
        // goes to the newest handler.
        socialAuthHandler = callback;
        // 设置登录权限： 好友列表、墙壁上写入的权限、电子邮件、电话号码和离线访问
        List<VKScope> scopes = Arrays.asList(VKScope.FRIENDS, VKScope.WALL, VKScope.EMAIL, VKScope.PHONE, VKScope.OFFLINE);
        // 触发登录
        VK.login(KGSDK.getInstance().getContext(),  scopes);
    }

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
        // Results that arrive before init are dropped, because VK has not been set up to handle
        // them.
        if (!isVKHelperInit) {
            KGLog.w(LOG_TAG, "[KGVKHelper|onActivityResult]==> vk not been init");
            return ;
        }
        KGLog.d("[sdk-log]", "[KGVKHelper|onActivityResult]");
        // Passes the raw activity result to the VK SDK, which reports the outcome through onLogin
        // or onLoginFailed below.
        VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken vkAccessToken) {

                // 用户登录成功
                if (vkAccessToken.isValid()) {
                    String userEmail = vkAccessToken.getEmail();
                    String userToken = vkAccessToken.getAccessToken();
                    Integer userIdInt = vkAccessToken.getUserId();
                    // A missing user id becomes -1. That value is both sent as socialId and used
                    // to match rows in the users.get reply.
                    int userId = (userIdInt == null ? -1 : userIdInt);

                    // 自定义 VKApiResponseParser
                    VKApiResponseParser<JSONObject> vkApiResponseParser = new VKApiResponseParser<JSONObject>() {
                        @Override
                        public JSONObject parse(String response) {

                            // The reply is expected to hold an array of user objects under
                            // "response"; optJSONArray gives null when that key is absent or is
                            // not an array.
                            JSONArray jsonArray = JsonUtil.buildJSONObject(response).optJSONArray("response");

                            if (jsonArray != null && jsonArray.length() > 0) {

                                // Returns the first entry whose numeric id equals userId. For
                                // example, with userId 12 and the reply
                                // {"response":[{"id":12,"first_name":"Ann"}]} the loop returns
                                // that entry. With no match it falls through to an empty object,
                                // so success still runs but with blank names.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                                    if (jsonObject != null) {
                                        if (jsonObject.optInt("id") == userId) {
                                            return jsonObject;
                                        }
                                    }
                                }
                            }

                            return new JSONObject();
                        }
                    };

                    // 使用 ApiCommand 获取用户信息
                    VK.execute(new ApiCommand<JSONObject>() {
                                   @Override
                                   protected JSONObject onExecute(VKApiManager vkApiManager) throws InterruptedException, IOException, VKApiException {

                                       // Only the method name and the API version from the
                                       // manager's config are set; no other parameters are added.
                                       VKMethodCall vkMethodCall = new VKMethodCall.Builder()
                                               .method("users.get")
                                               .version(vkApiManager.getConfig().getVersion())
                                               .build();

                                       // The raw body goes through the parser above, and the
                                       // object it returns is what success receives.
                                       return vkApiManager.execute(vkMethodCall, vkApiResponseParser);
                                   }
                               }, new VKApiCallback<JSONObject>() {
                                   @Override
                                   public void success(JSONObject jsonObject) {
                                       KGLog.i("[sdk-log]", "[KGVKHelper|onActivityResult|success]==> json: " + StrUtil.toString(jsonObject));
                                       // optString gives an empty string for absent keys, which
                                       // the emptiness check below relies on.
                                       String firstName = jsonObject.optString("first_name");
                                       String lastName = jsonObject.optString("last_name");

                                       // 构建登录认证信息
                                       JSONObject authInfo = new JSONObject();
                                       JsonUtil.put(authInfo, "errorCode", 0);
                                       JsonUtil.put(authInfo, "socialId", userId);
                                       JsonUtil.put(authInfo, "socialEmail", userEmail);
                                       JsonUtil.put(authInfo, "socialToken", userToken);
                                       // socialName is added only when at least one part of the
                                       // name is non-empty. With first "Ann" and last "" the
                                       // format gives "Ann " and trim leaves "Ann".
                                       if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                                           //do nothing
                                       } else {
                                           JsonUtil.put(authInfo, "socialName", String.format("%s %s", firstName, lastName).trim());
                                       }
                                       // 结果回调
                                       if (socialAuthHandler != null) {
                                           socialAuthHandler.socialAuthFinish(StrUtil.toString(authInfo));
                                       }
                                   }

                                   @Override
                                   public void fail(VKApiExecutionException e) {
                                       KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|fail]==> " + e.toString(), e);

                                       // 构建登录出错信息
                                       JSONObject authInfo = new JSONObject();
                                       // The token was valid but the profile request failed. The
                                       // handler gets 43002 with the exception text, and no id or
                                       // token is passed on.
                                       JsonUtil.put(authInfo, "errorCode", 43002);
                                       JsonUtil.put(authInfo, "errorMessage", e.toString());
                                       // 结果回调
                                       if (socialAuthHandler != null) {
                                           socialAuthHandler.socialAuthFinish(StrUtil.toString(authInfo));
                                       }
                                   }
                               }
                    );

                }
                else {
                    KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|onLogin]==> vkAccessToken is invalid: " + vkAccessToken.toString());
                    // 构建登录出错信息
                    JSONObject authInfo = new JSONObject();
                    // An invalid token here uses the same 43002 code as a failed profile request,
                    // while onLoginFailed uses 43001.
                    JsonUtil.put(authInfo, "errorCode", 43002);
                    JsonUtil.put(authInfo, "errorMessage", "VK auth error: login failed");
                    if (socialAuthHandler != null) {
                        socialAuthHandler.socialAuthFinish(StrUtil.toString(authInfo));
                    }
                }
            }

            @Override
            public void onLoginFailed(int errorCode) {
                KGLog.w("[sdk-log]", "[KGVKHelper|onLoginFailed]==> errorCode = " + errorCode);

                // 构建登录出错信息
                JSONObject authInfo = new JSONObject();
                // The VK errorCode is only logged; the handler always gets 43001 with a fixed
                // message.
                JsonUtil.put(authInfo, "errorCode", 43001);
                JsonUtil.put(authInfo, "errorMessage", "VK auth error: vkAccessToken invalid");
                if (socialAuthHandler != null) {
                    socialAuthHandler.socialAuthFinish(StrUtil.toString(authInfo));
                }
            }
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
