// Stand-in for the AdColony SDK entry point (com.adcolony.sdk.AdColony): configures zones, collects
// bidding signals and fills interstitial and banner requests, reporting on the main looper.
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AdColony {
    /** Makes the next ad request report "not filled"; it resets itself. */
    public static boolean failNextLoad;

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    static AdColonyRewardListener rewardListener;
    private static Application app;
    private static String appId;
    private static final Set<String> configured = new HashSet<>();
    private static final Map<String, AdColonyZone> zones = new HashMap<>();

    /**
     * options is ignored here, unlike the SDK, which applies the app options.
     */
    public static boolean configure(Application application, AdColonyAppOptions options, String appID, String... zoneIds) {
        if (application == null || appID == null || appID.isEmpty()) return false;
        app = application;
        appId = appID;
        configured.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean collectSignals(AdColonySignalsListener listener) {
        String id = appId;
        post(() -> {
            if (id == null) listener.onFailure();
            else listener.onSuccess(UUID.randomUUID().toString());
        });
        return true;
    }

    public static AdColonyZone getZone(String zoneId) {
        return zones.get(zoneId);
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        AdColonyZone zone = request(zoneId, 0);
        if (zone == null) return false;
        boolean fill = fills(zone);
        post(() -> {
            if (fill) listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            else listener.onRequestNotFilled(zone);
        });
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size, AdColonyAdOptions options) {
        AdColonyZone zone = request(zoneId, 1);
        if (zone == null) return false;
        boolean fill = fills(zone);
        post(() -> {
            if (fill) listener.onRequestFilled(new AdColonyAdView(app, zoneId, size));
            else listener.onRequestNotFilled(zone);
        });
        return true;
    }

    private static AdColonyZone request(String zoneId, int type) {
        if (app == null) return null;
        AdColonyZone zone = new AdColonyZone(zoneId, type, configured.contains(zoneId));
        zones.put(zoneId, zone);
        return zone;
    }

    /**
     * Fill is decided here with no network request, unlike the SDK: a zone passed to configure
     * fills unless failNextLoad is set, and reading the flag clears it.
     */
    private static boolean fills(AdColonyZone zone) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        return zone.isValid() && !fail;
    }
}
