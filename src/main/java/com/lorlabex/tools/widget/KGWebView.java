package com.lorlabex.tools.widget;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView set up for the notice pages: JavaScript and DOM storage on.
 */
public class KGWebView extends WebView {
    public KGWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        // Needed by notice pages that run scripts.
        settings.setJavaScriptEnabled(true);
        // Lets pages use localStorage/sessionStorage.
        settings.setDomStorageEnabled(true);
    }
}
