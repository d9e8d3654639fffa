// Stand-in for the MoPub SDK's entry class (com.mopub.common.MoPub): its version and init.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
    public static final String SDK_VERSION = "5.18.0";

    /** Makes the next banner, interstitial or rewarded load fail with NO_FILL. */
    public static boolean failNextLoad;

    private static boolean initialized;
    private static SdkConfiguration configuration;

    public static boolean isSdkInitialized() { return initialized; }

    public static void initializeSdk(Context context, SdkConfiguration config, SdkInitializationListener listener) {
        configuration = config;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationFinished();
        });
    }
}
