package com.lorlabex.tools.http;

/**
 * Result of a {@link KGRequest}: onResponse for HTTP 200, onError once the retries are used up.
 * Called on the main thread unless the request runs on its work thread.
 */
public interface Callback {
    /**
     * Gets the response when the status is 200.
     */
    void onResponse(KGResponse response);

    /**
     * Runs once per request, after the last attempt fails.
     */
    void onError(KGResponse response);
}
