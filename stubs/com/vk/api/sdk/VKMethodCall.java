package com.vk.api.sdk;

/**
 * Stand-in for the VK SDK's method call (not available here): an API method name and version.
 */
public class VKMethodCall {
    final String method;
    final String version;

    private VKMethodCall(String method, String version) {
        this.method = method;
        this.version = version;
    }

    /**
     * Takes no arguments, unlike VK's builder.
     */
    public static class Builder {
        private String method;
        private String version;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(method, version);
        }
    }
}
