// Stand-in for the Yandex Mobile Ads SDK's entry class: version, consent, logging, init; holds the test switch for a
// failing load.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    /** Set by a test: the next ad load of any format fails with no fill (code 4), then the switch turns off. */
    public static boolean failNextLoad;
    private static Boolean userConsent;
    private static boolean logging;

    /**
     * Always 4.3.0 here, unlike the SDK, which reports its own version.
     */
    public static String getLibraryVersion() { return "4.3.0"; }

    public static void setUserConsent(boolean consent) { userConsent = consent; }

    public static void enableLogging(boolean enabled) { logging = enabled; }

    public static void initialize(Context context, InitializationListener listener) {
        post(listener::onInitializationCompleted);
    }

    public static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    /** Reads and clears the failing-load switch: the error to report for this block, or null to fill. */
    public static AdRequestError takeFailure(String blockId) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        return fail ? new AdRequestError(4, "No fill for " + blockId) : null;
    }
}
