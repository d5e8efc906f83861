package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for Play Billing (not available here): a purchase made in the in-memory store, kept as
 * its JSON (orderId, packageName, productId, type, purchaseTime, purchaseState, purchaseToken,
 * obfuscatedAccountId). The store has no signing key, so the signature is empty.
 */
public class Purchase {

    private final JSONObject mJson;

    Purchase(JSONObject json) {
        mJson = json;
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getPackageName() {
        return mJson.optString("packageName");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    String getType() {
        return mJson.optString("type");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    /** Null when the flow was given no account id. */
    public AccountIdentifiers getAccountIdentifiers() {
        String id = mJson.optString("obfuscatedAccountId");
        return id.isEmpty() ? null : new AccountIdentifiers(id);
    }

    public String getSignature() {
        return "";
    }

    public String getOriginalJson() {
        return mJson.toString();
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult mResult;
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            mResult = result;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
