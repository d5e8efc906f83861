package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Auth's user (not available here). getIdToken gives an unsigned token
 * whose claims name the user and provider; it fails once the user has signed out.
 */
public class FirebaseUser {
    private final String providerId;
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String providerId, String uid, String email, String displayName) {
        this.providerId = providerId;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Unlike Firebase, which fetches a fresh token when forceRefresh is true, this stub ignores
     * forceRefresh.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Task<GetTokenResult> task = new Task<>();
        if (!FirebaseAuth.getInstance().isSignedIn(this)) {
            task.setException(new Exception("The user is signed out."));
            return task;
        }
        try {
            JSONObject claims = new JSONObject().put("sub", uid).put("provider", providerId)
                    .put("iat", System.currentTimeMillis() / 1000);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            // Unlike Firebase's signed JWT, this token is only the Base64url-encoded claims, with
            // no header or signature.
            task.setResult(new GetTokenResult(Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags)));
        } catch (Exception e) {
            task.setException(e);
        }
        return task;
    }
}
