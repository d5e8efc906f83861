package com.android.billingclient.api;

/**
 * Stand-in for Play Billing (not available here): told how a consume ended.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
