package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' GoogleApiClient (not available here): holds the APIs and options it
 * was built with. The stand-in's APIs run in this process, so there is no service to connect to.
 */
public class GoogleApiClient {
    private final Map<Api<?>, Object> options;
    private boolean connected;

    private GoogleApiClient(Map<Api<?>, Object> options) {
        this.options = options;
    }

    /** The options the API was added with (the stand-in's own accessor for its APIs). */
    public Object getOptions(Api<?> api) {
        return options.get(api);
    }

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing here; Play services clears the chosen account and reconnects.
     */
    public void clearDefaultAccountAndReconnect() {
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Map<Api<?>, Object> options = new HashMap<>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        /** With no service to connect to, the connection never fails and the listener is not called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options);
        }
    }
}
