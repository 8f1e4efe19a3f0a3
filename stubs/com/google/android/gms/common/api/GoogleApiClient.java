// Stand-in for Google Play services' API client: keeps the options of each added API; nothing here connects it.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Map<String, GoogleSignInOptions> apis;

    private GoogleApiClient(Map<String, GoogleSignInOptions> apis) {
        this.apis = apis;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public GoogleSignInOptions getOptions(String api) {
        return apis.get(api);
    }

    public boolean isConnected() {
        // Always false here because nothing connects; a real client turns true once it has
        // connected.
        return false;
    }

    public void disconnect() {
    }

    public static class Builder {
        private final Map<String, GoogleSignInOptions> apis = new HashMap<>();

        public Builder(Context context) {
        }

        /**
         * The listener is dropped, so it is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(String api, GoogleSignInOptions options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
