package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

/**
 * Stand-in for Play services' AdvertisingIdClient (not available here): answers with the id a
 * test has set with setAdvertisingId, and only while Play services are installed; otherwise the
 * call fails with an IOException as the real one does without the service.
 */
public class AdvertisingIdClient {
    private static String advertisingId;

    /** Sets the id the ad service holds; null means none. */
    public static synchronized void setAdvertisingId(String id) {
        advertisingId = id;
    }

    /** Blocking call: must not run on the main thread. */
    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        // Runs on any thread here; Play services throws IllegalStateException on the main thread.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services not available");
        }
        if (advertisingId == null) {
            throw new IOException("no advertising id");
        }
        return new Info(advertisingId);
    }

    /** The advertising id. */
    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
