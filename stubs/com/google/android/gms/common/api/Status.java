package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status (not available here): a status code, 0 meaning success.
 */
public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Only 0 succeeds here; Play services also counts negative codes, as SUCCESS_CACHE.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
