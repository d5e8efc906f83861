package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK's login callback (not available here).
 */
public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
