package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api key (not available here): names an API that a client adds,
 * with options of type O.
 */
public final class Api<O> {
}
