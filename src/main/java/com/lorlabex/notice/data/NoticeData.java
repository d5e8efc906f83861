/*
 * Parses the data object of the initNotice response into the is_notice and is_dot flags and the
 * page path that sendMessage uses.
 */
package com.lorlabex.notice.data;

import com.lorlabex.notice.KGNotice;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

public class NoticeData {

    private boolean isNotice;
    private boolean isDot;
    private String path;

    /**
     * Missing keys give false, false and an empty path. A null json is caught here, leaving false,
     * false and a null path.
     */
    public NoticeData(JSONObject json) {
        try {
            isNotice = json.optBoolean("is_notice", false);
            isDot = json.optBoolean("is_dot", false);
            path = json.optString("path");
        } catch (Exception e) {
            KGLog.d(KGNotice.TAG, "init NoticeData error", e);
        }
    }

    public boolean isNotice() {
        return isNotice;
    }

    public boolean isDot() {
        return isDot;
    }

    public String getPath() {
        return path;
    }

}
