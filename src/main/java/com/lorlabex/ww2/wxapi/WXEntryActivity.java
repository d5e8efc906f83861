/*
 * Receives WeChat's callback intents and passes them to the shared IWXAPI from KGWechatHelper,
 * which calls back onResp, then closes right away. It keeps no state of its own; each intent,
 * first or later, goes through handle.
 */
package com.lorlabex.ww2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.tools.KGLog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * The activity WeChat starts to answer this app ({@code <package>.wxapi.WXEntryActivity}): hands
 * the intent to the WeChat API, routes a sign-in answer to KGWechatHelper.onWechatAuthFinish and a
 * payment answer to onWechatPurchaseFinish, then finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String LOG_TAG = "[sdk-log]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the latest one.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Read on each intent, so an API set up after this activity was created is still used.
        IWXAPI wxAPI = KGWechatHelper.getInstance().wxAPI;
        try {
            if (wxAPI != null) {
                wxAPI.handleIntent(intent, this);
            } else {
                KGLog.w(LOG_TAG, "[WXEntryActivity|handle]==> wechat not been init");
            }
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[WXEntryActivity|handle]==> handle intent failed", e);
        }
        // Finishes on every path, including an API that is not set up or a failed handleIntent, so
        // the screen does not stay open.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        KGLog.d(LOG_TAG, "[WXEntryActivity|onResp]==> errCode = " + resp.errCode);
        // Responses of any other type are only logged.
        if (resp instanceof SendAuth.Resp) {
            KGWechatHelper.getInstance().onWechatAuthFinish(resp);
        } else if (resp instanceof PayResp) {
            KGWechatHelper.getInstance().onWechatPurchaseFinish(resp);
        }
    }
}
