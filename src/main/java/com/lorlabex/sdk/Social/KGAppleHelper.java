/*
 * Runs an OAuth sign-in through Firebase Auth for one provider, Apple by default, and reports the
 * outcome as a JSON string to the handler passed to login. init registers the helper as the SDK's
 * activity callback and obtains the FirebaseAuth instance, and login must come after it. login
 * either resumes a pending sign-in task or starts a new one. It then chains a forced ID-token
 * fetch. Success, token failure and sign-in failure each end in handleCallback, which hands the
 * JSON to the stored handler.
 */
package com.lorlabex.sdk.Social;

import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthProvider;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Sign in with Apple through Firebase OAuth; results reach the handler as JSON with errorCode 0,
 * 46001 or 46002. A subclass reuses the flow for another provider through the protected constructor.
 */
public class KGAppleHelper implements IActivityCallback {
    private static final String LOG_TAG = KGAppleHelper.class.getSimpleName();

    private final String providerId;
    private final List<String> scopes;
    /**
     * errorCode sent when the sign-in succeeds but fetching the user's ID token fails.
     */
    private final int tokenErrorCode;
    /**
     * errorCode sent when the sign-in task itself fails, which the messages call a cancel.
     */
    private final int cancelCode;
    private final String name;

    /**
     * Apple defaults: it requests the email and name scopes. A token failure reports 46001 and a
     * failed sign-in reports 46002, with messages that start with "Apple".
     */
    private KGAppleHelper() {
        this("apple.com", Arrays.asList("email", "name"), 46001, 46002, "Apple");
    }

    /**
     * A helper for the Firebase OAuth provider providerId; name starts its error messages.
     */
    protected KGAppleHelper(String providerId, List<String> scopes, int tokenErrorCode, int cancelCode, String name) {
        this.providerId = providerId;
        this.scopes = scopes;
        this.tokenErrorCode = tokenErrorCode;
        this.cancelCode = cancelCode;
        this.name = name;
    }

    /**
     * volatile so the double-checked lock in getInstance gives other threads a fully constructed
     * helper.
     */
    private static volatile KGAppleHelper instance;

    public static KGAppleHelper getInstance() {
        if (instance == null) {
            synchronized (KGAppleHelper.class) {
                if (instance == null) {
                    instance = new KGAppleHelper();
                }
            }
        }
        return instance;
    }

    private FirebaseAuth mAuth;
    /**
     * Replaced by each login call, so listeners from an earlier login that finish later report to
     * the newest handler.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;


    public void init() {
        try {
            KGSDK.getInstance().setActivityCallback(this);
            // login uses mAuth without a null check; if anything in this try throws before this
            // assignment, mAuth stays null.
            mAuth = FirebaseAuth.getInstance();
            KGLog.d("[sdk-log]", "[KGAppleHelper|init]==> apple init");
        } catch (Exception exception) {
            KGLog.e(LOG_TAG, "[KGAppleHelper|init]==> apple init failed", exception);
        }
    }

    public void login(KGSDK.SocialAuthHandler socialAuthHandler) {
        KGLogger.i(LOG_TAG, "[KGAppleHelper]: apple login");
        this.socialAuthHandler = socialAuthHandler;

        // A sign-in begun earlier may still be in progress; reusing its task avoids opening a
        // second provider flow.
        Task<AuthResult> pending = mAuth.getPendingAuthResult();

        if (pending == null) {
            // No pending result, so start the sign-in flow
            OAuthProvider.Builder provider = OAuthProvider.newBuilder(providerId);
            provider.setScopes(scopes);

            pending = mAuth.startActivityForSignInWithProvider(KGSDK.getInstance().getContext(), provider.build());
        }

        pending.addOnSuccessListener((AuthResult authResult) -> {
            KGLog.w(LOG_TAG, "[KGAppleHelper|auth]==> onSuccess:" + authResult);
            // A null result or a null user sends no callback, so the handler hears nothing in that
            // case.
            if (authResult != null) {
                FirebaseUser user = authResult.getUser();
                if (user != null) {
                    final JSONObject result = new JSONObject();
                    JsonUtil.put(result, "errorCode", 0);
                    JsonUtil.put(result, "socialId", getNotNull(user.getUid()));
                    JsonUtil.put(result, "socialEmail", getNotNull(user.getEmail()));
                    JsonUtil.put(result, "socialName", getNotNull(user.getDisplayName()));
                    // getIdToken(true) forces a fresh token instead of a cached one. The JSON
                    // built above is sent only once the token is added, so a success callback
                    // always carries socialToken.
                    user.getIdToken(true).addOnSuccessListener(getTokenResult -> {
                        if (getTokenResult != null) {
                            JsonUtil.put(result, "socialToken", getNotNull(getTokenResult.getToken()));
                            handleCallback(result.toString());
                        }
                    }).addOnFailureListener(e -> {
                        KGLog.w(LOG_TAG, "[KGAppleHelper|getIdToken]==> failed", e);
                        final JSONObject callback = new JSONObject();
                        JsonUtil.put(callback, "errorCode", tokenErrorCode);
                        JsonUtil.put(callback, "errorMessage", name + " auth failed !");
                        handleCallback(callback.toString());
                    });
                }
            }
        }).addOnFailureListener(e -> {
            KGLog.w(LOG_TAG, "[KGAppleHelper|auth]==> cancel", e);
            final JSONObject result = new JSONObject();
            JsonUtil.put(result, "errorCode", cancelCode);
            JsonUtil.put(result, "errorMessage", name + " auth cancel !");
            handleCallback(result.toString());
        });
    }

    /**
     * Results are dropped when no handler has been set.
     */
    private void handleCallback(String jsonString) {
        if (socialAuthHandler != null) {
            socialAuthHandler.socialAuthFinish(jsonString);
        }
    }

    public void logout() {
        if (mAuth != null) {
            mAuth.signOut();
        }
    }

    /**
     * Turns a null profile field into an empty string, so socialId, socialEmail and socialName get
     * a string value rather than null.
     */
    private String getNotNull(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Sign-in results arrive through the task listeners in login, not through onActivityResult, so
     * these lifecycle hooks do nothing.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onBackPressed() {

    }
}
