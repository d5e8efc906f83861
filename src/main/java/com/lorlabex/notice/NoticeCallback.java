/*
 * Receives each notice result or BI event as one JSON envelope string.
 */
package com.lorlabex.notice;

public interface NoticeCallback {
    void onNoticeCallback(String s);
}
