package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's sign-in messages (not available here): the request asks for the
 * scope with a state; the response carries the authorization code and echoes the state.
 */
public final class SendAuth {
    public static final int COMMAND_TYPE = 1;

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
        public String url;
        public String lang;
        public String country;

        @Override
        public int getType() {
            return COMMAND_TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            // These sendauth.* keys, like the base class's resp.* keys, hold only in this stub;
            // the WeChat SDK uses its own _wxapi_-prefixed keys.
            super.toBundle(bundle);
            bundle.putString("sendauth.code", code);
            bundle.putString("sendauth.state", state);
            bundle.putString("sendauth.url", url);
            bundle.putString("sendauth.lang", lang);
            bundle.putString("sendauth.country", country);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("sendauth.code");
            state = bundle.getString("sendauth.state");
            url = bundle.getString("sendauth.url");
            lang = bundle.getString("sendauth.lang");
            country = bundle.getString("sendauth.country");
        }
    }
}
