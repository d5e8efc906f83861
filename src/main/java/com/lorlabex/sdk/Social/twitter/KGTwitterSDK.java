package com.lorlabex.sdk.Social.twitter;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Social.KGAppleHelper;

import java.util.Collections;

/**
 * Twitter sign-in through Firebase's OAuthProvider "twitter.com", by KGAppleHelper's flow; results
 * reach the handler as JSON with errorCode 0, 44001 (token failure) or 44002 (cancel).
 */
public class KGTwitterSDK extends KGAppleHelper {
    /**
     * Volatile so that the double-checked lock below never hands another thread a partly built
     * instance.
     */
    private static volatile KGTwitterSDK instance;

    private KGTwitterSDK() {
        // No extra scopes. 44001 and 44002 are the codes reported for a token failure and for a
        // cancel.
        super("twitter.com", Collections.<String>emptyList(), 44001, 44002, "Twitter");
    }

    public static KGTwitterSDK getInstance() {
        if (instance == null) {
            synchronized (KGTwitterSDK.class) {
                if (instance == null) {
                    instance = new KGTwitterSDK();
                }
            }
        }
        return instance;
    }

    /**
     * The Twitter keys live in the Firebase project, so the config is not read.
     */
    public void initWithConfig(String config) {
        // The config text is ignored.
        init();
    }

    public void auth(KGSDK.SocialAuthHandler socialAuthHandler) {
        login(socialAuthHandler);
    }
}
