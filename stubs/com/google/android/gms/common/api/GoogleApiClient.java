// Stand-in for Google Play services' GoogleApiClient: connects on the main thread unless one of its APIs
// reports a failure (Plus without a signed-in account).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting, connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    /** The context the client was built with (the location stand-in reads the device through it). */
    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Connects on the main thread after the messages queued before and during the turn that asked (as after the
     * real client's round trip to Play services: a map asked for in that turn is ready first), and tells the
     * callbacks or the failure listeners.
     */
    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable connection = new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                for (Api<?> api : apis) {
                    ConnectionResult failure = api.connectionFailure();
                    if (failure != null) {
                        for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(failure);
                        return;
                    }
                }
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) callbacks.onConnected(null);
            }
        };
        // Posted from a message: behind the messages that this turn queues after this call too.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.post(connection);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<Api<?>>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options are dropped.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        /**
         * The scope is dropped and no consent is asked.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** The client connects as soon as it is built (the activity is being created). */
        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            autoManage = true;
            return addOnConnectionFailedListener(listener);
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (autoManage) client.connect();
            return client;
        }
    }
}
