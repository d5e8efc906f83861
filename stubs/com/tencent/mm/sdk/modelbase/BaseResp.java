package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * Stand-in for the WeChat SDK's response base (not available here). A response travels from the
 * WeChat app to the game in the extras of the intent that starts the game's WXEntryActivity.
 */
public abstract class BaseResp {
    public static final String KEY_TYPE = "resp.type";

    public int errCode;
    public String errStr;
    public String transaction;

    /** The command type that tells which response a bundle holds. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putInt("resp.errCode", errCode);
        bundle.putString("resp.errStr", errStr);
        bundle.putString("resp.transaction", transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("resp.errCode");
        errStr = bundle.getString("resp.errStr");
        transaction = bundle.getString("resp.transaction");
    }

    /**
     * Only three codes here; the SDK also has ERR_COMM, ERR_SENT_FAILED and ERR_UNSUPPORT.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
