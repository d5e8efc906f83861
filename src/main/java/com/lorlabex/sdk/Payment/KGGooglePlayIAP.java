package com.lorlabex.sdk.Payment;

import com.lorlabex.payment.google.KGGooglePayCallback;
import com.lorlabex.payment.google.KGGooglePayment;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sdk bridge's Google Play payment: a thin adapter over KGGooglePayment, which owns the one
 * billing client. Its JSON results reach the PaymentHandler as strings.
 */
public class KGGooglePlayIAP {
    private static KGGooglePlayIAP instance;

    private KGGooglePlayIAP() {
    }

    /**
     * Synchronized so that concurrent first calls never create two instances.
     */
    public static synchronized KGGooglePlayIAP getInstance() {
        if (instance == null) {
            instance = new KGGooglePlayIAP();
        }
        return instance;
    }

    /**
     * Queries the product ids; pay and consume results later go to the same handler.
     */
    public void googlePlayIAPInit(final JSONArray productIdArray, final KGSDK.PaymentHandler handler) {
        // Product list, pay and consume results all reach this one handler as JSON text.
        final KGGooglePayCallback callback = new KGGooglePayCallback() {
            @Override
            public void onGetProductList(JSONObject json) {
                handler.initFinish(json.toString());
            }

            @Override
            public void onPayResult(JSONObject json) {
                handler.payFinish(json.toString());
            }

            @Override
            public void onConsumeResult(JSONObject json) {
                handler.consumePuchaseFinish(json.toString());
            }
        };
        // The billing calls are made on the UI thread. The product ids are passed as one JSON
        // array string.
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().initProductList(productIdArray.toString(), callback));
    }

    /**
     * @param productId the product to buy
     * @param extra     passed on as the obfuscated account id
     */
    public void pay(final String productId, final String extra) {
        // Runs on the UI thread like the other billing calls. The result arrives through the
        // callback given at init.
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().pay(productId, extra));
    }

    /**
     * @param purchase JSON with the purchase's "token" and "order_id"
     */
    public void consumePurchase(final JSONObject purchase) {
        // The purchase is passed on as JSON text holding its "token" and "order_id".
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().consumePurchase(purchase.toString()));
    }
}
