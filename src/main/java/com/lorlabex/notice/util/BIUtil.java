/*
 * Reports notice page open and close events to the host through the KGNotice callback. Each event
 * carries the action and track key stored by the last openNoticeUI message.
 */
package com.lorlabex.notice.util;

import com.lorlabex.notice.KGNotice;
import com.lorlabex.notice.KGNoticeConfig;
import com.lorlabex.notice.NoticeCallback;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public class BIUtil {

    private static volatile BIUtil instance;

    /**
     * Returns the held instance if one exists, otherwise a new BIUtil. Either works, since the
     * methods keep no state on the object.
     */
    public static BIUtil get() {
        return instance != null ? instance : new BIUtil();
    }

    /**
     * Sends nothing when no callback is registered. Without a prior openNoticeUI message, the
     * action and track key read from the config are null.
     */
    public void openNotice() {
        KGNoticeConfig config = KGNoticeConfig.getInstance();
        NoticeCallback callback = KGNotice.getInstance().getCallback();
        if(callback != null){
            JSONObject data = JsonUtil.put("type", "bi");
            JsonUtil.put(data, "event", "openNotice");
            JsonUtil.put(data, "track_key", config.trackKey);
            JsonUtil.put(data, "action", config.action);

            callback.onNoticeCallback(wrap(data).toString());
        }
    }

    public void closeNotice() {
        KGNoticeConfig config = KGNoticeConfig.getInstance();
        NoticeCallback callback = KGNotice.getInstance().getCallback();
        if(callback != null){
            JSONObject data = JsonUtil.put("type", "bi");
            JsonUtil.put(data, "event", "closeNotice");
            JsonUtil.put(data, "track_key", config.trackKey);
            JsonUtil.put(data, "action", config.action);

            callback.onNoticeCallback(wrap(data).toString());
        }
    }

    /**
     * Builds the same code 0 and "No error" envelope as KGNotice.initNoticeCallback, so the host
     * parses BI events and init results alike.
     */
    private JSONObject wrap(JSONObject data){
        JSONObject wrapToJson = JsonUtil.put("code", 0);
        JsonUtil.put(wrapToJson, "message", "No error");
        JsonUtil.put(wrapToJson, "data", data);
        return wrapToJson;
    }
}
