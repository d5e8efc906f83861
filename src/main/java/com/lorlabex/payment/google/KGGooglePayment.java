/*
 * Wraps the Play Billing client in a lazily created singleton and reports every result as a JSON
 * object through one KGGooglePayCallback. Each billing action goes through execute: it runs at
 * once when connected, otherwise it starts a connection and runs only if setup succeeds; a failed
 * setup drops the action with no callback. initProductList splits ids into in-app and subscription
 * lists, queries them one after the other into mSkuDetailMap, reports the products, then checks
 * owned in-app purchases. pay looks up the stored SkuDetails, so it depends on that query.
 * Purchases reach handlePurchase from onPurchasesUpdated and from owned-purchase checks, which
 * also run on every activity restart.
 */
package com.lorlabex.payment.google;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KGGooglePayment implements PurchasesUpdatedListener {

    public static final String TAG = "[sdk-log-gp-pay]";
    private BillingClient mBillingClient;
    private KGGooglePayCallback mCallback;
    private HashMap<String, SkuDetails> mSkuDetailMap;
    /**
     * Set to true when setup returns OK and to false on disconnect. execute reads it to decide
     * whether to reconnect.
     */
    private boolean isBindSuccess;

    private static KGGooglePayment instance;

    private KGGooglePayment() {
        // enablePendingPurchases lets the client return pending purchases; handlePurchase reports
        // those as 52008.
        mBillingClient = BillingClient.newBuilder(KGTools.getAppContext()).setListener(this).enablePendingPurchases().build();
        // Every activity restart runs checkOwnedPurchases again, which reports any in-app
        // purchases still owned.
        KGActivityLifecycle.instance().registerLifecycle(new KGActivityLifecycle.LifecycleCallback() {
            @Override
            public void onRestarted(Activity activity) {
                checkOwnedPurchases();
            }
        });
    }

    public static KGGooglePayment Instance() {
        if (instance == null) {
            synchronized (KGGooglePayment.class) {
                if (instance == null) {
                    instance = new KGGooglePayment();
                }
            }
        }
        return instance;
    }

    /**
     * productIdArray is a JSON array string of ids. The callback is replaced on every call.
     * Invalid JSON is logged and produces no product callback.
     */
    public void initProductList(String productIdArray, KGGooglePayCallback callback) {
        mCallback = callback;
        try {
            JSONArray array = new JSONArray(productIdArray);
            List<String> skuPDList = new ArrayList<>();
            List<String> skuSBList = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                String sku = array.getString(i);
                // Any id containing "subscription" is queried as SUBS. For example
                // ["coins_100","vip_subscription"] gives INAPP [coins_100] and SUBS
                // [vip_subscription].
                if (sku.contains("subscription")){
                    skuSBList.add(sku);
                } else {
                    skuPDList.add(sku);
                }
            }
            // A new map on each call, so details from an earlier initProductList are dropped.
            mSkuDetailMap = new HashMap<>();
            // The SUBS query starts only when the INAPP one completes, and callbackSkuDetailData
            // runs only after both. An empty list completes at once without a query.
            querySkuDetails(BillingClient.SkuType.INAPP, skuPDList, () -> querySkuDetails(BillingClient.SkuType.SUBS, skuSBList, () -> callbackSkuDetailData()));
        } catch (Exception e) {
            KGLog.e(TAG, "[KGGooglePayment|initProductList] init product list failed", e);
        }
    }

    public void pay(final String productId, String userName) {
        execute(() -> {
            // Only ids returned by an earlier query can be paid for; any other id is reported as
            // 52001.
            SkuDetails skuDetails = mSkuDetailMap.get(productId);
            if (skuDetails != null) {
                KGLog.i(TAG, "[KGGooglePayment|pay]==> sku: ", skuDetails.getOriginalJson());
                Activity activity = KGTools.getActivity();
                // The account id set here comes back as "payload" in toPurchaseJson. The purchase
                // outcome arrives later in onPurchasesUpdated, not from launchBillingFlow.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(userName).build();
                mBillingClient.launchBillingFlow(activity, params);
            } else {
                mCallback.onPayResult(getFailJson(52001, "[GooglePlay] init productInfo fail！"));
            }
        });
    }

    public void consumePurchase(String params) {
        // params is a JSON string with "token" and "order_id". The consume runs on a worker
        // thread. Only an OK result reports back, with the order_id; any other code produces no
        // callback.
        execute(() -> ThreadUtil.start(() -> {
            JSONObject jObj = JsonUtil.buildJSONObject(params);
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(jObj.optString("token")).build();
            mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    JSONObject json = getSuccessJson("order_id", jObj.optString("order_id"), "GooglePlay: consume purchase success");
                    mCallback.onConsumeResult(json);
                }
            });
        }));
    }

    private void connect(Runnable callback) {
        // Setup is asynchronous. The pending action runs inside onBillingSetupFinished, and only
        // when the code is OK.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBindSuccess = true;
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    KGLog.w_F(TAG, "[KGGooglePayment|connect|onBillingSetupFinished] code:{0}, msg:{1}", billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                KGLog.w(TAG, "[KGGooglePayment|connect|onBillingServiceDisconnected]==> billing service disconnected");
                // Clearing the flag makes the next execute reconnect before it runs its action.
                isBindSuccess = false;
            }
        });
    }

    private void execute(Runnable callback) {
        if (isBindSuccess) {
            callback.run();
        } else {
            connect(callback);
        }
    }

    private void querySkuDetails(final String type, final List<String> skuList, OnComplete callback) {
        KGLog.i(TAG, "[KGGooglePayment|querySkuDetails]==> type: ", type);
        // A null or empty list completes at once, without connecting.
        if (skuList == null || skuList.isEmpty()) {
            callback.onComplete();
            return;
        }
        execute(() -> ThreadUtil.start(() -> {
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type).build();
            // Results are merged into the shared map keyed by sku. onComplete runs even on an
            // error code, so the query chain always reaches callbackSkuDetailData once the query
            // returns.
            mBillingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
                KGLog.i(TAG, "[KGGooglePayment|querySkuDetails]==> skuDetailList: ", skuDetailsList);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails detail : skuDetailsList) {
                        mSkuDetailMap.put(detail.getSku(), detail);
                    }
                }
                callback.onComplete();
            });
        }));
    }

    private void callbackSkuDetailData() {
        // Both queries found nothing, or all ids were subscriptions filtered out, so the list is
        // reported as a 52001 failure.
        if (mSkuDetailMap == null || mSkuDetailMap.isEmpty()) {
            KGLog.i(TAG, "[KGGooglePayment|callbackSkuDetailData]==> sku is empty");
            mCallback.onGetProductList(getFailJson(52001, "[GooglePlay] IAP Connect Error!"));
            return;
        }
        Collection<SkuDetails> skuDetailSet = mSkuDetailMap.values();
        JSONArray array = new JSONArray();
        for (SkuDetails skuDetails : skuDetailSet) {
            JSONObject skuObject = toProductJson(skuDetails);
            array.put(skuObject);
        }

        KGLog.i(TAG, "[KGGooglePayment|callbackSkuDetailData]==> find sku count: ", array.length());
        mCallback.onGetProductList(getSuccessJson("products", array, "GooglePlay: products init success"));

        // After the product list is reported, owned purchases are checked. execute starts on the
        // UI thread and the query itself runs on a worker thread.
        ThreadUtil.runOnUI(() -> checkOwnedPurchases());
    }

    private void checkOwnedPurchases() {
        execute(() -> ThreadUtil.start(() -> {
            // Only in-app purchases are queried here; subscriptions are not.
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            // A non-OK code, a null list or an empty list ends the check silently.
            if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchasesResult.getPurchasesList() == null || purchasesResult.getPurchasesList().isEmpty()) {
                return;
            }
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                KGLog.i(TAG, "[KGGooglePayment|checkOwnedPurchases]==> owned purchase: ", purchase.getSku());
                handlePurchase(purchase);
            }
        }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        KGLog.i_F(TAG, "[KGGooglePayment|onPurchasesUpdated]==> code:{0}, msg:{1}", billingResult.getResponseCode(), billingResult.getDebugMessage());
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: // pay success
                // OK means the flow completed. Each returned purchase goes through handlePurchase,
                // which decides between success and pending.
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED: // user canceled
                mCallback.onPayResult(getFailJson(52002, "GooglePlay: USER_CANCELED"));
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                mCallback.onPayResult(getFailJson(52003, "GooglePlay: product unavailable"));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                mCallback.onPayResult(getFailJson(52007, "GooglePlay: DEVELOPER ERROR"));
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: //productId is already own
            // Both codes report 52004.
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                mCallback.onPayResult(getFailJson(52004, "GooglePlay: ITEM_ALREADY_OWNED"));
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: // network is not available
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: // billing is not available
                mCallback.onPayResult(getFailJson(52006, "GooglePlay: GOOGLE_SERVICE_ERROR"));
                break;
            default: // ERROR and any other code
                mCallback.onPayResult(getFailJson(52005, "GooglePlay: UNKNOWN"));
                break;
        }
    }

    private JSONObject toProductJson(SkuDetails skuDetails) {
        JSONObject jObj = new JSONObject();
        //从谷歌后台拿取
        JsonUtil.put(jObj, "productId", skuDetails.getSku());
        JsonUtil.put(jObj, "title", skuDetails.getTitle());
        JsonUtil.put(jObj, "description", skuDetails.getDescription());
        JsonUtil.put(jObj, "price_currency_code", skuDetails.getPriceCurrencyCode());
        // Converts micros to units, half-up to two decimals: 1990000 gives "1.99" and 1234567
        // gives "1.23". toPlainString keeps the result out of exponent form.
        JsonUtil.put(jObj, "price_amount_micros", new BigDecimal(skuDetails.getPriceAmountMicros())
                .divide(new BigDecimal("1000000"), 2, BigDecimal.ROUND_HALF_UP).toPlainString());
        JsonUtil.put(jObj, "price", skuDetails.getPrice());
        return jObj;
    }

    private void handlePurchase(Purchase purchase) {
        // Any state other than PURCHASED, such as pending, is reported as the 52008 failure.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            mCallback.onPayResult(toPurchaseJson(purchase));
        } else {
            mCallback.onPayResult(getFailJson(52008, "GooglePlay: Pending pay!"));
        }
    }

    private JSONObject toPurchaseJson(Purchase purchase) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("order_id", purchase.getOrderId());
            jObj.put("package_name", purchase.getPackageName());
            jObj.put("productId", purchase.getSku());
            jObj.put("purchase_time", purchase.getPurchaseTime());
            jObj.put("purchase_state", purchase.getPurchaseState());
            AccountIdentifiers info = purchase.getAccountIdentifiers();
            // This is the account id that pay set, or empty when the purchase has none.
            jObj.put("payload", info == null ? "" : info.getObfuscatedAccountId());
            jObj.put("token", purchase.getPurchaseToken());
            jObj.put("signature", purchase.getSignature());
            jObj.put("original_json", purchase.getOriginalJson());
            jObj.put("errorCode", 0);
            jObj.put("errorMessage", "[GooglePlay] Order state success!");
        } catch (JSONException e) {
            KGLog.e(TAG, "[KGGooglePayment|toPurchaseJson]==> to purchase json failed", e);
        }
        return jObj;
    }

    /**
     * The success shape has errorCode 0, the message, and one extra key holding the payload.
     */
    private JSONObject getSuccessJson(String key, Object value, String msg) {
        JSONObject jObj = new JSONObject();
        JsonUtil.put(jObj, "errorCode", 0);
        JsonUtil.put(jObj, "errorMessage", msg);
        JsonUtil.put(jObj, key, value);
        return jObj;
    }

    private JSONObject getFailJson(int code, String msg) {
        JSONObject jObj = new JSONObject();
        JsonUtil.put(jObj, "errorCode", code);
        JsonUtil.put(jObj, "errorMessage", msg);
        return jObj;
    }

    /**
     * Lets querySkuDetails run the next step of the product-query chain when it finishes.
     */
    private interface OnComplete {
        void onComplete();
    }
}
