package com.lorlabex.payment.google;

import org.json.JSONObject;

/**
 * Receives KGGooglePayment's results as JSON: errorCode 0 means success, any other code is a
 * failure described by errorMessage.
 */
public interface KGGooglePayCallback {

    /** The products found by initProductList ("products"), or failure 52001. */
    void onGetProductList(JSONObject json);

    /** A purchase (order_id, token, payload, ...) or the code of a failed or pending payment. */
    void onPayResult(JSONObject json);

    /** The order_id of a consumed purchase. */
    void onConsumeResult(JSONObject json);
}
