package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing (not available here): the product ids and the type
 * (BillingClient.SkuType) that a product query asks for.
 */
public class SkuDetailsParams {

    List<String> skusList;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mParams.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
