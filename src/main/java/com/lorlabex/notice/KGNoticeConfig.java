/*
 * Shared holder for notice settings and state. It keeps the base URL and user info set by
 * KGNotice.init, the noticeData stored after a successful fetch, and the action and track key from
 * the last openNoticeUI message. It builds the fetch URL and the notice page URL with the same
 * query, plus a local offline page URL. setInstance replaces the shared object, and later
 * getInstance calls return the replacement.
 */
package com.lorlabex.notice;

import com.lorlabex.notice.data.NoticeData;
import com.lorlabex.notice.data.UserInfo;

public class KGNoticeConfig {

    private static volatile KGNoticeConfig instance;
    public String noticeBaseUrl;
    public UserInfo userInfo;
    public NoticeData noticeData;
    public String action;
    public String trackKey;

    private static final String SDK_VERSION = "1.0";

    public static KGNoticeConfig getInstance() {
        if (instance == null) {
            instance = new KGNoticeConfig();
        }

        return instance;
    }

    /**
     * Passing null makes the next getInstance call create a new, empty config.
     */
    public static void setInstance(KGNoticeConfig kgNoticeConfig) {
        instance = kgNoticeConfig;
    }

    public String getNoticeBaseUrl() {
        return noticeBaseUrl;
    }

    public void setNoticeBaseUrl(String noticeBaseUrl) {
        this.noticeBaseUrl = noticeBaseUrl;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Example: width 720 gives the offline asset followed by ?clientWidth=720&time_stamp= and the
     * current milliseconds, so each call yields a different URL.
     */
    public String getErrorHtmlPath(int nativeWindowWidth){
        StringBuilder errorHtmlPath = new StringBuilder("file:///android_asset/notice-offline/offline.html");
        errorHtmlPath.append("?clientWidth=").append(nativeWindowWidth);
        errorHtmlPath.append("&time_stamp=").append(System.currentTimeMillis());
        return errorHtmlPath.toString();
    }

    /**
     * userInfo must be non-null, else the first getter call throws.
     */
    public String getNoticeUrl(){
        StringBuilder noticeUrl = new StringBuilder(noticeBaseUrl + "/api/notice/initNotice");
        noticeUrl.append("?gameid=").append(userInfo.getGameId())
                .append("&lang=").append(userInfo.getLang())
                .append("&fpid=").append(userInfo.getFpid())
                .append("&platform=android")
                .append("&pkg_channel=").append(userInfo.getPkgChannel())
                .append("&sdk=").append(SDK_VERSION);
        return noticeUrl.toString();
    }

    /**
     * Builds the same query as getNoticeUrl, but the path from NoticeData replaces the fixed
     * initNotice endpoint.
     */
    public String getNoticeWebUrl(String path){
        StringBuilder noticeUrl = new StringBuilder(noticeBaseUrl + path);
        noticeUrl.append("?gameid=").append(userInfo.getGameId())
                .append("&lang=").append(userInfo.getLang())
                .append("&fpid=").append(userInfo.getFpid())
                .append("&platform=android")
                .append("&pkg_channel=").append(userInfo.getPkgChannel())
                .append("&sdk=").append(SDK_VERSION);
        return noticeUrl.toString();
    }

}
