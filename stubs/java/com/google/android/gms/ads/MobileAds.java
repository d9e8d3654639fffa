// Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds):
// keeps the request configuration and reports initialization on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Makes the next ad load of any format fail with no fill; it resets itself. */
    public static boolean failNextLoad;

    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();
    private static boolean appMuted;
    private static boolean mediationInitDisabled;

    public static RequestConfiguration getRequestConfiguration() {
        return configuration;
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        configuration = requestConfiguration;
    }

    public static void disableMediationAdapterInitialization(Context context) {
        mediationInitDisabled = true;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
