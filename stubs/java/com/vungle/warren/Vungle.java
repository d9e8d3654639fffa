// Stand-in for the Vungle SDK's entry class: init, consent, bid token, and ads loaded per placement and markup,
// reported to the given callbacks on the main looper; holds the test switch for a failing load.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.vungle.warren.error.VungleException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    /** Set by a test: the next ad load reports no fill (code 1), then the switch turns off. */
    public static boolean failNextLoad;
    static Context context;
    private static String appId, session;
    private static Consent ccpaStatus, consentStatus;
    private static final Set<String> loaded = new HashSet<>();

    /**
     * Settings are ignored and init always succeeds here; the SDK may report an init error.
     */
    public static void init(String appId, Context context, InitCallback callback, VungleSettings settings) {
        Vungle.appId = appId;
        Vungle.context = context;
        if (session == null) session = UUID.randomUUID().toString();
        post(callback::onSuccess);
    }

    public static void updateCCPAStatus(Consent status) { ccpaStatus = status; }
    public static Consent getCCPAStatus() { return ccpaStatus; }
    public static void updateConsentStatus(Consent status, String version) { consentStatus = status; }
    public static Consent getConsentStatus() { return consentStatus; }

    /** Derived from the app id, the package and this SDK session; null before init. */
    public static String getAvailableBidTokens(Context context) {
        return session == null ? null : appId + ":" + context.getPackageName() + ":" + session;
    }

    /** True while an ad loaded for this placement and markup is not yet played. */
    public static boolean canPlayAd(String placementId, String markup) {
        synchronized (loaded) { return loaded.contains(placementId + "|" + markup); }
    }

    public static void loadAd(String placementId, String markup, AdConfig config, LoadAdCallback callback) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        post(() -> {
            if (fail) {
                callback.onError(placementId, new VungleException(1, "No fill for " + placementId));
            } else {
                synchronized (loaded) { loaded.add(placementId + "|" + markup); }
                callback.onAdLoad(placementId);
            }
        });
    }

    static boolean take(String placementId, String markup) {
        synchronized (loaded) { return loaded.remove(placementId + "|" + markup); }
    }

    /** Plays a loaded ad to its end: start, viewed, rewarded, end. */
    public static void playAd(String placementId, String markup, AdConfig config, PlayAdCallback callback) {
        boolean ready = take(placementId, markup);
        post(() -> {
            if (!ready) {
                callback.onError(placementId, new VungleException(10, "No ad to play for " + placementId));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }

    public static VungleNativeAd getNativeAd(String placementId, String markup, AdConfig config, PlayAdCallback callback) {
        return take(placementId, markup) ? new VungleNativeAd(context, placementId, callback) : null;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
