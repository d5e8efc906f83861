package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's payment response (not available here).
 */
public class PayResp extends BaseResp {
    public static final int COMMAND_TYPE = 5;

    /**
     * Only prepayId is kept; the SDK's PayResp also carries returnKey and extData.
     */
    public String prepayId;

    @Override
    public int getType() {
        return COMMAND_TYPE;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("payresp.prepayId", prepayId);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        prepayId = bundle.getString("payresp.prepayId");
    }
}
