package com.vk.api.sdk;

/**
 * Stand-in for the VK SDK's API config (not available here): the API version calls are made with.
 */
public class VKApiConfig {
    private final String version;

    VKApiConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
