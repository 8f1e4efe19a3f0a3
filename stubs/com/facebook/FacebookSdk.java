// Stand-in for the Facebook SDK's entry point.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static String applicationId;
    private static boolean initialized;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        // A missing app ID only leaves this false, while Facebook's SDK throws.
        initialized = applicationId != null;
        callback.onInitialized();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
