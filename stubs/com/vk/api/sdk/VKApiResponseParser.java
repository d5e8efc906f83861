package com.vk.api.sdk;

/**
 * Stand-in for the VK SDK's response parser (not available here): turns the API's JSON text into T.
 */
public interface VKApiResponseParser<T> {
    T parse(String response);
}
