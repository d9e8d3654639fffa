// Stand-in for the FairBid (Fyber) SDK: configuration and start. Tests may set failNextLoad to make
// the next ad load (any format) report unavailable, and netPayout (revenue of one impression,
// negative when unknown) to set the price that loaded ads carry.
package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class FairBid {
    public static final String SDK_VERSION = "3.19.0";
    public static boolean failNextLoad;
    public static double netPayout = 0.001;
    private static boolean started;
    private final String appId;
    private boolean autoRequesting = true, logs;

    private FairBid(String appId) { this.appId = appId; }

    public static boolean hasStarted() { return started; }

    public static FairBid configureForAppId(String appId) { return new FairBid(appId); }

    public FairBid disableAutoRequesting() {
        autoRequesting = false;
        return this;
    }

    public FairBid enableLogs() {
        logs = true;
        return this;
    }

    /**
     * Only sets the flag; unlike the SDK, nothing starts or fetches ads.
     */
    public void start(Activity activity) { started = true; }

    public static void post(Runnable action) { new Handler(Looper.getMainLooper()).post(action); }

    /** Takes the next load: false when it is to fail. */
    public static boolean fill() {
        boolean fill = !failNextLoad;
        failNextLoad = false;
        return fill;
    }

    public static class Settings {
        private static boolean muted;

        public static void setMuted(boolean muted) { Settings.muted = muted; }
    }
}
