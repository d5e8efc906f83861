package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK's access token (not available here).
 */
public class VKAccessToken {
    private final Integer userId;
    private final String accessToken;
    private final String email;

    public VKAccessToken(Integer userId, String accessToken, String email) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.email = email;
    }

    /**
     * Valid here means only a non-empty token; the VK SDK instead checks the token's expiry time.
     */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public Integer getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + ", email=" + email + "}";
    }
}
