package com.vk.api.sdk.exceptions;

/**
 * Stand-in for the VK SDK's API exception (not available here).
 */
public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }
}
