package com.android.billingclient.api;

/**
 * Stand-in for Play Billing (not available here): a response code (BillingClient.BillingResponseCode)
 * with a debug message.
 */
public class BillingResult {

    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }
}
