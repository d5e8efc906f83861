package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * Stand-in for Play services' Google sign-in API (not available here). The sign-in screen picks
 * the device's Google account; by default the device has none, so the screen answers
 * SIGN_IN_CANCELLED. Only a test's own call sets the account.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final int SIGN_IN_CANCELLED = 12501;
    private static String[] deviceAccount;

    /** Test-only: the device's Google account (id, email, name); a null id removes it. */
    public static synchronized void setDeviceAccount(String id, String email, String displayName) {
        deviceAccount = id == null ? null : new String[]{id, email, displayName};
    }

    /**
     * Test-only: what the sign-in screen started by signInIntent returns, for the device's account.
     * The email comes only when it was requested; the ID token is issued for the requested client id.
     */
    public static synchronized Intent answerSignIn(Intent signInIntent) {
        Intent data = new Intent();
        if (deviceAccount == null) {
            return data.putExtra("statusCode", SIGN_IN_CANCELLED);
        }
        data.putExtra("statusCode", 0).putExtra("id", deviceAccount[0]).putExtra("displayName", deviceAccount[2]);
        if (signInIntent.getBooleanExtra("requestEmail", false)) {
            data.putExtra("email", deviceAccount[1]);
        }
        String clientId = signInIntent.getStringExtra("serverClientId");
        if (clientId != null) {
            try {
                // The token is only base64 JSON claims, unlike a Google ID token, which is a
                // signed three-part JWT.
                String claims = new JSONObject().put("aud", clientId).put("sub", deviceAccount[0]).toString();
                data.putExtra("idToken", Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP));
            } catch (Exception e) {
                return data.putExtra("statusCode", 8);
            }
        }
        return data;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    /** Null when there is no data; otherwise the screen's status and, on success, the account. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        Status status = new Status(data.getIntExtra("statusCode", 8));
        GoogleSignInAccount account = null;
        if (status.isSuccess()) {
            account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                    data.getStringExtra("displayName"), data.getStringExtra("idToken"));
        }
        return new GoogleSignInResult(account, status);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
