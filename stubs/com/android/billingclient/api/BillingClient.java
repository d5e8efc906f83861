/*
 * Shares one static product map and owned-purchase list across all client instances, guarded by
 * the class lock, and posts every answer through a main-looper Handler.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Billing's client (not available here): an in-memory store shared by the
 * process. By default it has no products and nobody pays: a purchase flow ends USER_CANCELED and
 * nothing is owned. Only a test's own call to addProduct / setNextPurchaseState changes that.
 * A completed or pending flow makes an owned purchase; consume removes it by its token. Answers
 * reach the listeners on the main looper.
 */
public class BillingClient {

    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static int sNextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int sOrderCount;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private final PurchasesUpdatedListener mListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mPackageName = context.getPackageName();
        mListener = listener;
    }

    /** Test-facing: puts a product (SkuDetails JSON with productId and type) in the store. */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        sProducts.put(details.getSku(), details);
    }

    /** Test-facing: the next purchase flow ends with this Purchase.PurchaseState (PURCHASED or PENDING). */
    public static synchronized void setNextPurchaseState(int purchaseState) {
        sNextPurchaseState = purchaseState;
    }

    /** Test-facing: empties the store again (no products, nothing owned, nobody pays). */
    public static synchronized void reset() {
        sProducts.clear();
        sOwned.clear();
        sNextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always answers OK on the main looper, unlike Play Billing, where setup can fail, for example
     * when billing is unavailable.
     */
    public void startConnection(BillingClientStateListener listener) {
        mHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skusList) {
                SkuDetails details = sProducts.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /** The flow's end reaches the PurchasesUpdatedListener; the returned result only says it was launched. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        int code;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (!sProducts.containsKey(sku)) {
                code = BillingResponseCode.ITEM_UNAVAILABLE;
            } else if (findOwned(sku, null) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (sNextPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                code = BillingResponseCode.USER_CANCELED;
            } else {
                Purchase purchase = newPurchase(sProducts.get(sku), params.obfuscatedAccountId, sNextPurchaseState);
                sOwned.add(purchase);
                purchases = Collections.singletonList(purchase);
                code = BillingResponseCode.OK;
            }
            sNextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        }
        final List<Purchase> updated = purchases;
        mHandler.post(() -> mListener.onPurchasesUpdated(result(code), updated));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code;
        synchronized (BillingClient.class) {
            Purchase owned = findOwned(null, params.purchaseToken);
            code = owned != null && sOwned.remove(owned) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        mHandler.post(() -> listener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwned) {
                if (purchase.getType().equals(skuType)) {
                    owned.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned);
    }

    private static Purchase findOwned(String sku, String token) {
        for (Purchase purchase : sOwned) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private Purchase newPurchase(SkuDetails details, String accountId, int state) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("GPA.%04d-%04d", ++sOrderCount, (int) (Math.random() * 10000)));
            json.put("packageName", mPackageName);
            json.put("productId", details.getSku());
            json.put("type", details.getType());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", state);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", accountId == null ? "" : accountId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(json);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Ignored in this stub; in Play Billing, build() throws IllegalArgumentException unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks here; Play Billing's build() also throws when no PurchasesUpdatedListener was
         * set.
         */
        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
