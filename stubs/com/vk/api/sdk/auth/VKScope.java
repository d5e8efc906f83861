package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK's login permissions (not available here).
 */
public enum VKScope {
    /**
     * Only five scopes exist in this stub; the VK SDK defines many more.
     */
    FRIENDS, WALL, EMAIL, PHONE, OFFLINE
}
