/*
 * Holds the user fields from the init config's userInfo object; KGNoticeConfig puts all four into
 * every notice URL query.
 */
package com.lorlabex.notice.data;

import org.json.JSONObject;

public class UserInfo {
    private String gameId;
    private String fpid;
    private String lang;
    private String pkgChannel;

    /**
     * Each missing key becomes an empty string, which is then sent as an empty query value.
     */
    public UserInfo(JSONObject json) {
        this.fpid = json.optString("fpid");
        this.gameId = json.optString("gameId");
        this.lang = json.optString("lang");
        this.pkgChannel = json.optString("pkgChannel");
    }

    public String getFpid() {
        return fpid;
    }

    public String getGameId() {
        return gameId;
    }

    public String getLang() {
        return lang;
    }

    public String getPkgChannel() {
        return pkgChannel;
    }
}
