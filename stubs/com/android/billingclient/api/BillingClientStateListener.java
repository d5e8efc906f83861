package com.android.billingclient.api;

/**
 * Stand-in for Play Billing (not available here): told when the connection to the store is set up or lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
