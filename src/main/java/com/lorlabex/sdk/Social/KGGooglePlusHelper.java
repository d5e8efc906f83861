/*
 * Signs the player in with Google Sign-In through a GoogleApiClient and reports the account or an
 * error to a handler as a JSON string. googlePlusHelperInit builds and connects the client once;
 * it asks for an ID token for the configured client ID and for the email. googleLogin stores the
 * handler and launches the sign-in activity with RC_SIGN_IN. onActivityResult turns the returned
 * result into errorCode 0 with the profile, or 42002. Launch failures and connection failures send
 * 42001 to the same stored handler.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;

import org.json.JSONObject;

public class KGGooglePlusHelper implements GoogleApiClient.OnConnectionFailedListener, IActivityCallback {
    private static final String LOG_TAG = KGGooglePlusHelper.class.getSimpleName();
    private static KGGooglePlusHelper instance;
    private GoogleApiClient googleApiClient;
    /**
     * Request code that onActivityResult matches to recognise the sign-in activity's result.
     */
    private static final int RC_SIGN_IN = 9001;


    private KGSDK.SocialAuthHandler socialAuthHandler = null;
    /**
     * Set only after the client is built and connect is called, so a failed attempt leaves it
     * false and the next call tries again.
     */
    private boolean isGooglePlusHelperInit = false;

    public static KGGooglePlusHelper getInstance() {
        if (instance == null) {
            instance = new KGGooglePlusHelper();
        }
        return instance;
    }

    public void googlePlusHelperInit(Activity activity) {
        if (isGooglePlusHelperInit) {
            return;
        }

        // Registered so activity results can reach onActivityResult, the only lifecycle hook this
        // class acts on.
        KGSDK.getInstance().setActivityCallback(this);

        try {
            KGLog.i(LOG_TAG, "[KGGooglePlusHelper|googlePlusHelperInit]==> clientId= ", KGSDK.getInstance().getConfig().getGoogleClientId());
            // requestIdToken makes the returned account carry an ID token for the configured
            // client ID, which becomes socialToken; requestEmail lets socialEmail be filled.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                    requestIdToken(KGSDK.getInstance().getConfig().getGoogleClientId()).
                    requestEmail().
                    build();
            googleApiClient = new GoogleApiClient.Builder(activity).
                    addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).
                    addOnConnectionFailedListener(this).
                    build();
            // connect is asynchronous: a failure to connect arrives later in onConnectionFailed,
            // not as an exception here.
            googleApiClient.connect();
            isGooglePlusHelperInit = true;
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|googlePlusHelperInit]==> googlePlusHelperInit error !!!", e);
        }
    }

    public void googleLogin(KGSDK.SocialAuthHandler socialAuthHandler) {
        KGLog.i(LOG_TAG, "[KGGooglePlusHelper|googleLogin]");
        this.socialAuthHandler = socialAuthHandler;
        // If init never succeeded, googleApiClient is null and the call below throws. The catch
        // then reports errorCode 42001.
        try {
            // Clearing the default account makes the picker show each time instead of silently
            // reusing the last account; it needs the client connected.
            if (googleApiClient.isConnected()) {
                googleApiClient.clearDefaultAccountAndReconnect();
            }
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            KGSDK.getInstance().getContext().startActivityForResult(intent, RC_SIGN_IN);
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> startActivityForResult failed", e);
            try {
                final JSONObject callback = new JSONObject();
                callback.put("errorCode", 42001);
                callback.put("errorMessage", "GooglePlus: connection error.");
                this.socialAuthHandler.socialAuthFinish(callback.toString());
            } catch (Exception ex) {
                KGLog.e(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> callback auth failed", ex);
            }
        }
    }

    public void googleLogout() {
        // The sign-out outcome is ignored; the empty callback only receives the status.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Uses the handler from the most recent googleLogin. Before any login that handler is
        // null, so the call throws and the error is only logged.
        try {
            final JSONObject callback = new JSONObject();
            callback.put("errorCode", 42001);
            callback.put("errorMessage", "GooglePlus: connection error.");
            socialAuthHandler.socialAuthFinish(callback.toString());
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onConnectionFailed]", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            final JSONObject callback = new JSONObject();
            // Results for other request codes are ignored and produce no callback.
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (signInResult == null) {
                    KGLog.w(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> result is null");
                } else {
                    KGLog.i(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> status: ", signInResult.getStatus());
                }
                // Success needs a non-null result, a success status and an account. Anything else,
                // including a missing result, maps to errorCode 42002 with the authorization
                // message.
                if (signInResult != null && signInResult.isSuccess() && signInResult.getSignInAccount() != null) {
                    GoogleSignInAccount signInAccount = signInResult.getSignInAccount();
                    callback.put("errorCode", 0);
                    // Account fields go in as returned. With org.json, putting a null value
                    // removes the key, so a missing email or name leaves that key out of the JSON.
                    callback.put("socialName", signInAccount.getDisplayName());
                    callback.put("socialEmail", signInAccount.getEmail());
                    callback.put("socialId", signInAccount.getId());
                    callback.put("socialToken", signInAccount.getIdToken());
                } else {
                    callback.put("errorCode", 42002);
                    callback.put("errorMessage", "GooglePlus: authorization error.");
                }
                socialAuthHandler.socialAuthFinish(callback.toString());
            }
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> " + StrUtil.toString(data.getExtras()), e);
        }
    }

    /**
     * Apart from onActivityResult, the lifecycle hooks are empty because sign-in needs nothing
     * from them.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
