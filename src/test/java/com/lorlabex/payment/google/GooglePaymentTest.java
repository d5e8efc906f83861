/*
 * Exercises the Google Play payment bridge against a BillingClient whose products and next
 * purchase state are set by static helpers and reset before every test. Calls go in through
 * UnityBridge, and results come back as JSON messages to the Shop game object, read from the log
 * tag Unity. Background work is awaited by polling that log. Each await counts the messages for
 * one callback from the start of the test, so the n passed must grow with every call.
 */
package com.lorlabex.payment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lorlabex.payment.google.unity.UnityBridge;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The Google Play bridge against the in-memory billing store. */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentTest {

    /**
     * The product ids asked for at init, matching the in-app product and the subscription that
     * addProducts puts in the store.
     */
    private static final String IDS = "[\"gem_100\",\"vip_subscription\"]";
    private Activity activity;

    @Before
    public void setUp() {
        // Clears the in-memory store so that products and purchases from another test are gone.
        BillingClient.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        UnityBridge.setGameObject("Shop");
    }

    private static void addProducts() throws Exception {
        // Prices are given in micros: 1990000 is 1.99 and 1234567 is 1.234567.
        BillingClient.addProduct("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"Gems\",\"description\":\"100 gems\","
                + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
        BillingClient.addProduct("{\"productId\":\"vip_subscription\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"month\","
                + "\"price\":\"$1.23\",\"price_amount_micros\":1234567,\"price_currency_code\":\"USD\"}");
    }

    /** Messages sent to Unity's method so far (their JSON text). */
    private static List<String> sent(String method) {
        String prefix = "Shop." + method + "(";
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                // Drops the prefix and the closing ')' so that only the JSON argument is left.
                out.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return out;
    }

    /** Runs main-looper work and waits for background threads until the n-th message arrives. */
    private static JSONObject await(String method, int n) throws Exception {
        // At most 500 rounds of main-looper idling plus a 10 ms sleep, about 5 s, before giving
        // up.
        for (int i = 0; i < 500 && sent(method).size() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        List<String> messages = sent(method);
        // The failure message lists the messages seen so far, to show what did arrive.
        assertTrue(method + " #" + n + " never came: " + messages, messages.size() >= n);
        return new JSONObject(messages.get(n - 1));
    }

    @Test
    public void paymentInitReportsStoreProductsOrFailsWhenEmpty() throws Exception {
        UnityBridge.paymentInit(IDS);
        // With no products in the store, init reports 52001 instead of a product list.
        assertEquals(52001, await("nativeInitFinishCallback", 1).getInt("errorCode"));

        addProducts();
        UnityBridge.paymentInit(IDS);
        JSONObject json = await("nativeInitFinishCallback", 2);
        assertEquals(0, json.getInt("errorCode"));
        JSONArray products = json.getJSONArray("products");
        assertEquals(2, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            // price_amount_micros comes back as a decimal string: 1990000 becomes "1.99", and
            // 1234567, that is 1.234567, becomes "1.23".
            assertEquals(p.getString("productId").equals("gem_100") ? "1.99" : "1.23", p.getString("price_amount_micros"));
        }
    }

    @Test
    public void payReportsCancelPurchaseAndPendingAndConsumeReportsOrder() throws Exception {
        addProducts();
        UnityBridge.paymentInit(IDS);
        await("nativeInitFinishCallback", 1);

        UnityBridge.pay("gem_100", "player-7");
        // No purchase state was set, so this pay ends with 52002 and no purchase.
        assertEquals(52002, await("nativePayFinishCallback", 1).getInt("errorCode"));

        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        UnityBridge.pay("gem_100", "player-7");
        JSONObject purchase = await("nativePayFinishCallback", 2);
        assertEquals(0, purchase.getInt("errorCode"));
        // The second argument of pay comes back as the payload.
        assertEquals("player-7", purchase.getString("payload"));
        assertEquals("gem_100", purchase.getString("productId"));
        String token = purchase.getString("token");
        assertFalse(token.isEmpty());

        // The activity restarts: the purchase, still owned, is reported again.
        KGActivityLifecycle.instance().onRestarted(activity);
        // The token is the same, so this is the same purchase reported a third time, not a new
        // one.
        assertEquals(token, await("nativePayFinishCallback", 3).getString("token"));

        // The purchase JSON is handed back exactly as it was received, for consuming.
        UnityBridge.consumePurchase(purchase.toString());
        assertEquals(purchase.getString("order_id"), await("nativeConsumeFinishCallback", 1).getString("order_id"));

        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        UnityBridge.pay("gem_100", "player-7");
        // A pending purchase reports 52008 rather than success.
        assertEquals(52008, await("nativePayFinishCallback", 4).getInt("errorCode"));
    }
}
