package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing (not available here): told the products a query found.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
