package com.vk.api.sdk.exceptions;

/**
 * Stand-in for the VK SDK's API error (not available here): the VK error code, the method and the
 * error text.
 */
public class VKApiExecutionException extends VKApiException {
    /**
     * This stub has no getters for code or method, unlike the VK SDK, which exposes getCode().
     */
    private final int code;
    private final String apiMethod;

    public VKApiExecutionException(int code, String apiMethod, String errorMsg) {
        super(errorMsg);
        this.code = code;
        this.apiMethod = apiMethod;
    }

    @Override
    public String toString() {
        return "VKApiExecutionException{code=" + code + ", method=" + apiMethod + ", message=" + getMessage() + "}";
    }
}
