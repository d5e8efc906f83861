/*
 * Drives the payment flow through UnityBridge: product setup, purchase and consume, each with a
 * check of the JSON message sent to Unity. The flow runs against the BillingClient class from the
 * test classpath, which setUp resets and each test loads with products and the next purchase
 * state. The await helper polls the "Unity" log tag for "SDK.<method>(json)". It clears the log on
 * a match, so each step sees only its own reply.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The sdk bridge's payment calls reach Unity through KGGooglePayment. */
@RunWith(RobolectricTestRunner.class)
public class SdkPaymentTest {

    @Before
    public void setUp() throws Exception {
        SdkBridgeTest.start(new Intent(Intent.ACTION_MAIN));
        // BillingClient keeps products and purchase state statically, so it is reset here for each
        // test.
        BillingClient.reset();
    }

    /** Waits for the next message to the given Unity method and returns its JSON. */
    private static JSONObject await(String method) throws Exception {
        // Example: for payFinishCallback the prefix is "SDK.payFinishCallback(". The JSON is the
        // text between that prefix and the final ")".
        String prefix = "SDK." + method + "(";
        for (int i = 0; i < 500; i++) {
            // Runs the callbacks posted to the main thread before the log is read. The loop allows
            // 500 rounds with a 10 ms sleep each.
            ShadowLooper.idleMainLooper();
            List<String> unity = SdkBridgeTest.logs("Unity");
            for (String msg : unity) {
                if (msg.startsWith(prefix)) {
                    // Clearing the log on a match stops the next await from seeing an earlier
                    // message.
                    ShadowLog.clear();
                    return new JSONObject(msg.substring(prefix.length(), msg.length() - 1));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " in " + SdkBridgeTest.logs("Unity"));
    }

    @Test
    public void paymentInitPayAndConsumeReachUnity() throws Exception {
        BillingClient.addProduct("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        UnityBridge.paymentInit("[\"gem_100\"]");
        JSONObject init = await("paymentInitFinishCallback");
        assertEquals(0, init.getInt("errorCode"));
        assertEquals("gem_100", init.getJSONArray("products").getJSONObject(0).getString("productId"));
        // The price_amount_micros field is reported divided by a million: 990000 micros becomes
        // "0.99".
        assertEquals("0.99", init.getJSONArray("products").getJSONObject(0).getString("price_amount_micros"));

        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        UnityBridge.pay("gem_100", "user-7");
        JSONObject paid = await("payFinishCallback");
        assertEquals(0, paid.getInt("errorCode"));
        // The second argument to pay comes back unchanged as the purchase payload.
        assertEquals("user-7", paid.getString("payload"));

        // The whole pay-callback JSON, order_id included, is passed back in as the purchase to
        // consume.
        UnityBridge.consumePurchase(paid.toString());
        // The method name is spelled here exactly as the bridge sends it.
        JSONObject consumed = await("consumePuchaseFinishCallback");
        assertEquals(0, consumed.getInt("errorCode"));
        assertEquals(paid.getString("order_id"), consumed.getString("order_id"));
    }
}
