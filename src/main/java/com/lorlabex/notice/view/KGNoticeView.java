/*
 * Shows a notice page in a WebView on a full-screen translucent overlay, inside a centred, scaled
 * panel with a loading spinner under it and a close button at its top right. The WebViewClient
 * hides the spinner when a page finishes. On a load error it records the failing URL in lastUrl
 * and swaps in an error page. It answers requests that carry the asset token from the app's
 * assets. Navigation goes through overrideUrlLoading: a "/closeWindow" path closes the window, and
 * a fixed refresh URL reloads lastUrl, which leads back to the page that failed. Attach and detach
 * report open and close through BIUtil, and detach also destroys the WebView and calls KGNotice's
 * initNotice.
 */
package com.lorlabex.notice.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.notice.KGNotice;
import com.lorlabex.notice.KGNoticeConfig;
import com.lorlabex.notice.util.BIUtil;
import com.lorlabex.notice.util.ScaleHelper;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.io.IOException;

public class KGNoticeView extends KGViewGroup {
    /**
     * Not final because onDetached and finish replace it with the value that
     * KGTools.destroyWebView returns.
     */
    private KGWebView webView;
    private final ImageView view_close;
    private final KGLoadingView kgLoadingView;
    /**
     * Written only in onReceivedError and read only by the refresh branch of overrideUrlLoading.
     */
    private String lastUrl;
    private RelativeLayout rl_web_container;
    
    private static final String TAG = "[sdk-log-notice]";
    /**
     * Requests containing this token are answered from the app's assets, at the path that follows
     * the token in the URL.
     */
    private static final String INJECTION_TOKEN = "android_asset_font/";
    
    public KGNoticeView(Activity activity, String url) {
        super(activity);
        setWindowGroup(KGNotice.class.getName());
        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__translucent"));
        
        rl_web_container = new RelativeLayout(activity);
        // The panel needs an id because the close button's layout rules pass it.
        rl_web_container.setId(UIUtil.getId(activity, "kg_tools__message_panel"));
        rl_web_container.setBackgroundDrawable(null);
        
        // Sizes are design units that ScaleHelper.realSize converts for the screen: a 934 by 602
        // panel, a 30-unit close button and 20/15-unit margins.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScaleHelper.realSize(934.0F),
                ScaleHelper.realSize(602.0F));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rl_web_container, layoutParams);
        
        // Added before the WebView, so RelativeLayout draws it underneath. The WebView's
        // background is transparent, so the spinner shows through until onPageFinished hides it.
        kgLoadingView = KGLoadingView.create(0.0F);
        kgLoadingView.setIsAddToWindowManager(false);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rl_web_container.addView(kgLoadingView, loadingParams);
        
        webView = new KGWebView(activity);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rl_web_container.addView(webView, webViewParams);
        
        view_close = new ImageView(activity);
        int size = ScaleHelper.realSize(30.0F);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
        // For ALIGN_PARENT_* rules RelativeLayout only checks for a non-zero value, so the panel
        // id works as TRUE as long as it is non-zero.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, rl_web_container.getId());
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, rl_web_container.getId());
        closeParams.topMargin = ScaleHelper.realSize(20.0F);
        closeParams.rightMargin = ScaleHelper.realSize(15.0F);
        rl_web_container.addView(view_close, closeParams);
        
        view_close.setImageDrawable(UIUtil.getDrawable(activity, "kg_notice__close"));
        view_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                KGLog.d(TAG, "[KGNoticeView | onClick | close] ==> close window");
                closeCurrentWindow();
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w(TAG, "[KGNoticeView | initWebView | onReceivedError] "
                        + "==> desc: " + description
                        + "; failingUrl: " + failingUrl
                        + "; errorCode: " + errorCode);
                lastUrl = failingUrl;
                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                view.loadUrl("about:blank");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(KGNoticeConfig.getInstance().getErrorHtmlPath(view.getWidth()));
                    }
                });
            }
            
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w(TAG, "[KGNoticeView|onRenderProcessGone]");
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.d(TAG, "[KGNoticeView | onPageStarted] ==> url: " + url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i(TAG, "[KGNoticeView | onPageFinished]==> url: " + url);
                // Turns automatic image loading back on after a page finishes, if it had been
                // switched off.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                // The spinner is only ever hidden, never shown again, so navigations after the
                // first finished page, the error page included, show no spinner.
                if (kgLoadingView.getVisibility() == VISIBLE) {
                    kgLoadingView.setVisibility(GONE);
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                KGLog.d(TAG, "[KGNoticeView | shouldOverrideUrlLoading-1] ==> url: " + url);
                // Older API levels use this string overload. It passes a null Uri, so
                // overrideUrlLoading parses the string itself.
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                // Not one of our special links, so the default handling lets the WebView load it
                // normally.
                return super.shouldOverrideUrlLoading(view, url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri url = request.getUrl();
                String urlString = url.toString();
                KGLog.d(TAG, "[KGNoticeView | shouldOverrideUrlLoading-2] ==> url: " + urlString);
                
                if (overrideUrlLoading(view, url, urlString)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This overload is only called from API 21, and the SDK check repeats that rule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    if (url != null && url.contains(INJECTION_TOKEN)) {
                        try {
                            // Everything up to and including the first token is dropped. For
                            // example ".../x/android_asset_font/fonts/a.ttf" opens the asset
                            // "fonts/a.ttf". Any query string stays part of the asset path.
                            url = url.substring(url.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length());
                            // The WebView reads the asset stream as the response body. If the
                            // asset cannot be opened, the catch logs it and control falls through
                            // to the default network load.
                            return new WebResourceResponse("application/octet-stream", "UTF8",
                                    getContext().getAssets().open(url));
                        } catch (IOException e) {
                            KGLog.e("KGNoticeView|shouldInterceptRequest" + " Exception ==> ", "", e);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
            
            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url != null && url.contains(INJECTION_TOKEN)) {
                    try {
                        url = url.substring(url.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length());
                        return new WebResourceResponse("application/octet-stream", "UTF8",
                                getContext().getAssets().open(url));
                    } catch (Exception e) {
                        KGLog.e("KGNoticeView|shouldInterceptRequest" + " Exception ==> ", "", e);
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        
        webView.loadUrl(url);
    }
    
    /**
     * Takes the parsed Uri when one is given; otherwise it parses urlString. Returns true when it
     * handled the link, so the WebView does not navigate.
     */
    private boolean overrideUrlLoading(WebView webView, final Uri url, String urlString) {
        final String path = (url == null ? Uri.parse(urlString) : url).getPath();
        
        if ("/closeWindow".equals(path)) {
            closeCurrentWindow();
            return true;
        } else if ("http://lorlabex.cms.com/refresh".equals(urlString)){
            webView.loadUrl(lastUrl);
            return true;
        }
        return false;
    }
    
    @Override
    protected void onAttached() {
        super.onAttached();
        // Paired with closeNotice in onDetached.
        BIUtil.get().openNotice();
    }
    
    @Override
    protected void onDetached() {
        super.onDetached();
        // The return value replaces the field, and the later calls in this method do not use the
        // WebView.
        webView = KGTools.destroyWebView(rl_web_container, webView);
        BIUtil.get().closeNotice();
        KGNotice.getInstance().initNotice();
    }
    
    /**
     * Closes the window first, then destroys the WebView. onDetached calls destroyWebView again
     * with whatever this call stored.
     */
    public void finish() {
        closeCurrentWindow();
        webView = KGTools.destroyWebView(rl_web_container, webView);
    }
}
