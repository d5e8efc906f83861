package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat SDK's API factory (not available here). It also plays the WeChat app:
 * by default none is installed, so requests are not sent; only a test's own call installs it. The
 * app keeps the requests it received and answers by starting the registered app's
 * {@code <package>.wxapi.WXEntryActivity} with the response in the intent's extras.
 */
public final class WXAPIFactory {
    /** The installed WeChat app's API level; 0 means none is installed. */
    private static int installedSupportApi;
    private static final List<BaseReq> received = new ArrayList<>();
    private static Context registeredContext;

    private WXAPIFactory() {
    }

    /** Test-only: installs a WeChat app of that API level, or removes it with 0. */
    public static synchronized void setInstalledApp(int supportApi) {
        installedSupportApi = supportApi;
        received.clear();
    }

    /** Test-only: the requests the installed WeChat app received, oldest first. */
    public static synchronized List<BaseReq> getReceivedRequests() {
        return new ArrayList<>(received);
    }

    /**
     * Test-only: the WeChat app answers the registered app with resp; returns the intent it
     * started, or null when no WeChat app is installed or no app is registered.
     */
    public static synchronized Intent answer(BaseResp resp) {
        if (installedSupportApi == 0 || registeredContext == null) {
            return null;
        }
        String pkg = registeredContext.getPackageName();
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
        registeredContext.startActivity(intent);
        return intent;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                synchronized (WXAPIFactory.class) {
                    registeredContext = context.getApplicationContext();
                    return installedSupportApi > 0;
                }
            }

            @Override
            public boolean isWXAppInstalled() {
                return getWXAppSupportAPI() > 0;
            }

            @Override
            public int getWXAppSupportAPI() {
                synchronized (WXAPIFactory.class) {
                    return installedSupportApi;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (WXAPIFactory.class) {
                    if (installedSupportApi == 0) {
                        return false;
                    }
                    // Any request is accepted with no checkArgs, unlike the SDK.
                    received.add(req);
                    return true;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                int type = extras == null ? 0 : extras.getInt(BaseResp.KEY_TYPE);
                // Only sign-in and payment responses are read; the SDK also hands requests to
                // onReq.
                BaseResp resp = type == SendAuth.COMMAND_TYPE ? new SendAuth.Resp()
                        : type == PayResp.COMMAND_TYPE ? new PayResp() : null;
                if (resp == null) {
                    return false;
                }
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
