package com.android.billingclient.api;

/**
 * Stand-in for Play Billing (not available here): the account id that the app passed to the
 * purchase flow.
 */
public class AccountIdentifiers {

    private final String mObfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        mObfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return mObfuscatedAccountId;
    }
}
