package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' PendingResult (not available here): the stand-in's calls finish at
 * once, so the result is handed to the callback when it is set.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
