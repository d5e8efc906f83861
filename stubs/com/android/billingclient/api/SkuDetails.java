package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing (not available here): a product of the store, read from its JSON
 * (productId, type, title, description, price, price_amount_micros, price_currency_code).
 */
public class SkuDetails {

    private final String mOriginalJson;
    private final JSONObject mJson;

    public SkuDetails(String originalJson) throws JSONException {
        mOriginalJson = originalJson;
        mJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    String getType() {
        return mJson.optString("type");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
