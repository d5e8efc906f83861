package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (not available here): the status codes of a
 * Play services check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
