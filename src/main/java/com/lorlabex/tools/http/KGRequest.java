package com.lorlabex.tools.http;

import java.util.ArrayList;

/**
 * An HTTP request for {@link KGHttp}: a GET by default, or a POST with a {@link KGRequestBody}.
 */
public class KGRequest {
    String url;
    String requestMethod = "GET";
    KGRequestBody requestBody;
    /**
     * Flat name/value pairs, so the list holds an even number of entries.
     */
    ArrayList<String> headers; //格式：key,value,key,value
    int timeout = 15000;
    /** true: the callback runs on the worker thread and the body is read lazily there. */
    boolean isOnWorkThread;
    boolean isUseEncode = true;
    /** Attempts left after the first one; each failed attempt uses one. */
    int maxRetryCount;
    long retryInterval;
    Callback callback;

    public KGRequest url(String url) {
        this.url = url;
        return this;
    }

    public KGRequest get() {
        requestMethod = "GET";
        return this;
    }

    public KGRequest post(KGRequestBody body) {
        requestMethod = "POST";
        requestBody = body;
        return this;
    }

    public KGRequest callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Sends the request on a background thread.
     */
    public void start() {
        // Handed to KGHttp, which sends it off the calling thread.
        KGHttp.add(this);
    }

    /**
     * Gives a missing body an empty one and sets its content type; safe to call again.
     */
    KGRequest build() {
        // A GET also gets an empty body here, as does post(null).
        if (requestBody == null) {
            requestBody = new KGRequestBody();
        }
        requestBody.build();
        return this;
    }
}
