/*
 * Stand-in for Google Play services (not served by any registry): a client of the on-device Play
 * services. There is no service to bind to, so connecting always succeeds: connect() reports
 * onConnected on the main thread, blockingConnect() returns success at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GoogleApiClient {

    /**
     * Told when the client is connected or the connection is suspended.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when connecting failed.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds a GoogleApiClient.
     */
    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Accepted but never called: connecting does not fail.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks);
        }
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
    }

    /**
     * Connects; the client is connected once onConnected is called on the main thread.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (markConnected()) {
                    notifyConnected();
                }
            }
        });
    }

    /**
     * Connects at once and returns success; onConnected follows on the main thread.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        if (markConnected()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyConnected();
                }
            });
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Returns true if this call changed the client to connected.
     */
    private synchronized boolean markConnected() {
        if (connected) {
            return false;
        }
        connected = true;
        return true;
    }

    private void notifyConnected() {
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }
}
