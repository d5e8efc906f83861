/*
 * Entry point of the notice feature. init stores the caller's callback, the server base URL and
 * the user info in the shared KGNoticeConfig, then initNotice fetches notice state and reports
 * isNotice and isDot through initNoticeCallback. sendMessage can open the notice page later, but
 * only after a successful fetch has stored noticeData with a non-empty path. Results reach the
 * host only as JSON strings, wrapped in a code/message/data envelope and passed to the callback.
 * cleanAllNoticeWindow closes the windows grouped under this class's name.
 */
package com.lorlabex.notice;

import android.text.TextUtils;

import com.lorlabex.notice.data.NoticeData;
import com.lorlabex.notice.data.UserInfo;
import com.lorlabex.notice.view.KGNoticeView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;

import org.json.JSONObject;

public class KGNotice {
    public static final String TAG = "[sdk-log-notice]";
    /**
     * Set by init and read by initNoticeCallback, and by BIUtil through getCallback. While it is
     * null, no results are delivered.
     */
    private NoticeCallback mCallback;
    private static volatile KGNotice instance;

    public NoticeCallback getCallback() {
        return mCallback;
    }

    private KGNotice() {
        KGLog.i("[sdk-log]", "[KGNotice]==> build_name: " ,"");
    }

    public static KGNotice getInstance() {

        if (instance == null) {
            instance = new KGNotice();
        }

        return instance;
    }


    /**
     * Any failure here is only logged, and the callback receives nothing for this call. This
     * includes a malformed config string, or a missing userInfo that makes getNoticeUrl throw when
     * a base URL is set.
     */
    public void init(String configJsonString,NoticeCallback callback){
        this.mCallback = callback;
        try {
            JSONObject configJson = JsonUtil.buildJSONObject(configJsonString);
            //你的服务器host
            String baseUrl = configJson.optString("noticeBaseUrl");
            KGNoticeConfig.getInstance().setNoticeBaseUrl(baseUrl);

            JSONObject userInfoJson = configJson.optJSONObject("userInfo");
            UserInfo userInfo = null;
            if(userInfoJson != null){
                userInfo = new UserInfo(userInfoJson);
            }
            KGNoticeConfig.getInstance().setUserInfo(userInfo);
            initNotice();
        }catch (Exception e){
            KGLog.e(TAG, "[init|Exception]==> " + e.getMessage(),e);
        }
    }

    /**
     * Only the method "openNoticeUI" is acted on. Any other method is ignored, and nothing is
     * logged.
     */
    public void sendMessage(String messageJsonString){
        try {
            JSONObject sendMessageJson = JsonUtil.buildJSONObject(messageJsonString);
            String method = sendMessageJson.optString("method");
            JSONObject parameters = sendMessageJson.optJSONObject("parameters");
            // A missing parameters object becomes an empty one. The action and track key below are
            // then stored as empty strings instead of throwing.
            if (parameters == null) {
                parameters = new JSONObject();
            }
            if("openNoticeUI".equals(method)){
                // These are stored even when no page opens below. BIUtil reads them for its open
                // and close events.
                KGNoticeConfig.getInstance().action = parameters.optString("action");
                KGNoticeConfig.getInstance().trackKey = parameters.optString("bi_track_key");
                //拼接Notice的url地址
                //第一步、获取noticeData
                NoticeData noticeData = KGNoticeConfig.getInstance().noticeData;
                // No page opens until initNotice has succeeded and the server has returned a
                // non-empty path.
                if (noticeData != null && !TextUtils.isEmpty(noticeData.getPath())) {
                    //第二步、拼接noticeUrl
                    String noticeUrl = KGNoticeConfig.getInstance().getNoticeWebUrl(noticeData.getPath());
                    //第三步、显示公告页面
                    KGNoticeView noticeView = new KGNoticeView(KGTools.getActivity(), noticeUrl);
                    KGTools.showKGView(noticeView);
                }
            }
        }catch (Exception e){
            KGLog.e(TAG, "[KGNotice|sendMessage]==> " + e.getMessage(),e);
        }
    }

    public void cleanAllNoticeWindow(){
        KGWindowManager.closeWindowsByGroup(KGNotice.class.getName());
    }

    /**
     * Returns at once when no base URL is configured. In that case the callback never fires.
     */
    public void initNotice(){
        if (TextUtils.isEmpty(KGNoticeConfig.getInstance().getNoticeBaseUrl())) {
            return;
        }
        new KGRequest().url(KGNoticeConfig.getInstance().getNoticeUrl()).get().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.d(TAG, "[KGNotice|initNotice|onResponse]==> " + response.string());
                JSONObject jsonObject = response.toJSONObject();
                try {
                    // A body without errCode counts as -1, so only an explicit 0 is treated as
                    // success.
                    int errCode = jsonObject.optInt("errCode", -1);
                    if (errCode == 0) {
                        // If data is absent, the NoticeData constructor catches the resulting
                        // exception and keeps false, false and a null path. The callback then
                        // reports false/false, and sendMessage later opens nothing.
                        NoticeData data = new NoticeData(jsonObject.optJSONObject("data"));
                        KGNoticeConfig.getInstance().noticeData = data;
                        initNoticeCallback(data.isNotice(),data.isDot());
                    }else{
                        KGLog.d(TAG, "[initNotice|errCode]==> " + errCode);
                        initNoticeCallback(false,false);
                    }

                }catch (Exception e){
                    initNoticeCallback(false,false);
                    KGLog.d(TAG, "[initNotice|Exception]==> " + e.getMessage());
                }
            }

            @Override
            public void onError(KGResponse response) {
                initNoticeCallback(false,false);
                KGLog.d(TAG, "[KGCMS|initNotice|onError]==> " + response.message());
            }
        }).start();
    }

    /**
     * Example: isNotice true and isDot false produce {"code":0,"message":"No
     * error","data":{"type":"initNotice","isNotice":true,"isDot":false}}.
     */
    public void initNoticeCallback(boolean isNotice,boolean  isDot){
        if(mCallback != null){
            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "initNotice");
            JsonUtil.put(data, "isNotice", isNotice);
            JsonUtil.put(data, "isDot", isDot);

            JSONObject wrapToJson = JsonUtil.put("code", 0);
            JsonUtil.put(wrapToJson, "message", "No error");
            JsonUtil.put(wrapToJson, "data", data);
            mCallback.onNoticeCallback(wrapToJson.toString());
        }
    }
}
