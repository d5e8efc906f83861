package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ResultCallback (not available here): told the result of a call.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
