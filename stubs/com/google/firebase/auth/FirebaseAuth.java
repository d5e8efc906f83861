package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Auth (not available here): signs in with an OAuth provider from the
 * accounts that a test has set for that provider. By default there are none, so a sign-in ends as
 * canceled. The sign-in finishes at once, so no result is ever left pending.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Test-only: the account that signing in with providerId answers with; null removes it. */
    public synchronized void setProviderAccount(String providerId, String uid, String email, String displayName) {
        if (uid == null) {
            accounts.remove(providerId);
        } else {
            accounts.put(providerId, new FirebaseUser(providerId, uid, email, displayName));
        }
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        Task<AuthResult> task = new Task<>();
        FirebaseUser user = accounts.get(provider.getProviderId());
        if (activity == null || user == null) {
            task.setException(new Exception("The web operation was canceled by the user (" + provider.getProviderId() + ")."));
        } else {
            currentUser = user;
            task.setResult(new AuthResult(user));
        }
        return task;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized boolean isSignedIn(FirebaseUser user) {
        return user == currentUser;
    }
}
