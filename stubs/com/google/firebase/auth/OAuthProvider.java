package com.google.firebase.auth;

import java.util.List;

/**
 * Stand-in for Firebase Auth's OAuth provider (not available here): the provider id and scopes of
 * a sign-in.
 */
public class OAuthProvider {
    private final String providerId;
    private final List<String> scopes;

    private OAuthProvider(String providerId, List<String> scopes) {
        this.providerId = providerId;
        this.scopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private List<String> scopes;

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        /**
         * Firebase requests these scopes at sign-in, but nothing in this stub reads them.
         */
        public Builder setScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId, scopes);
        }
    }
}
