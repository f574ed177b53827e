// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient: connecting
// needs no service here, so connect() completes on the main thread and calls
// ConnectionCallbacks.onConnected (disconnect() cancels a connect still pending).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Api> apis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connection = this::completeConnect;
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        apis = builder.apis;
    }

    public Context getContext() {
        return context;
    }

    private void completeConnect() {
        connected = true;
        for (ConnectionCallbacks callback : callbacks)
            callback.onConnected(null);
    }

    public void connect() {
        if (connected)
            return;
        handler.removeCallbacks(connection);
        handler.post(connection);
    }

    public void disconnect() {
        handler.removeCallbacks(connection);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Unlike Play services, whose build() rejects a builder with no API added, this one builds
         * anyway and never uses the APIs it holds.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
