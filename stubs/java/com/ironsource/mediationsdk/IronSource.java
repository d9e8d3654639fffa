// Stand-in for the IronSource SDK's demand-only API (com.ironsource.mediationsdk.IronSource): interstitial and
// rewarded video by instance id, reported to the one listener set for each format.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IronSource {
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    /** Makes the next interstitial or rewarded load fail with "No Fill" (code 509). */
    public static boolean failNextLoad;

    private static final Map<String, String> metaData = new HashMap<>();
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewarded = new HashSet<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static LogListener logListener;
    private static String userId;
    private static String appKey;
    private static List<AD_UNIT> adUnits;
    private static Boolean consent;
    private static IronSourceSegment segment;
    private static boolean adaptersDebug;
    private static Activity resumedActivity;

    public static void setUserId(String id) { userId = id; }
    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener l) { interstitialListener = l; }
    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener l) { rewardedListener = l; }
    public static void setMetaData(String key, String value) { metaData.put(key, value); }
    public static void setConsent(boolean value) { consent = value; }
    public static void setSegment(IronSourceSegment value) { segment = value; }
    public static void setAdaptersDebug(boolean value) { adaptersDebug = value; }
    public static void setLogListener(LogListener l) { logListener = l; }
    public static void onResume(Activity activity) { resumedActivity = activity; }
    public static void onPause(Activity activity) { if (resumedActivity == activity) resumedActivity = null; }

    /**
     * Only stores the key and units and logs the call when a log listener is set; unlike the
     * IronSource SDK, which needs init before loads succeed, loads here work whether or not this
     * ran.
     */
    public static void initISDemandOnly(Context context, String key, AD_UNIT... units) {
        appKey = key;
        adUnits = Arrays.asList(units);
        if (logListener != null) logListener.onLog(IronSourceLogger.IronSourceTag.API, "initISDemandOnly " + key + " " + adUnits, 1);
    }

    public static boolean isISDemandOnlyInterstitialReady(String id) { return readyInterstitials.contains(id); }
    public static boolean isISDemandOnlyRewardedVideoAvailable(String id) { return readyRewarded.contains(id); }

    /**
     * The activity is ignored; failNextLoad is read and cleared at call time, and on success the
     * id joins the ready set, so loading a ready id again just reports ready once more.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, String id) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        post(() -> {
            if (fail) interstitialListener.onInterstitialAdLoadFailed(id, new IronSourceError(509, "No Fill"));
            else {
                readyInterstitials.add(id);
                interstitialListener.onInterstitialAdReady(id);
            }
        });
    }

    /**
     * Readiness is taken at call time, so a second show of one id fails even before the first is
     * reported; a ready ad is opened and closed at once, with no user.
     */
    public static void showISDemandOnlyInterstitial(String id) {
        boolean ready = readyInterstitials.remove(id);
        post(() -> {
            if (!ready) {
                interstitialListener.onInterstitialAdShowFailed(id, new IronSourceError(509, "No ads to show"));
                return;
            }
            interstitialListener.onInterstitialAdOpened(id);
            interstitialListener.onInterstitialAdClosed(id);
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String id) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        post(() -> {
            if (fail) rewardedListener.onRewardedVideoAdLoadFailed(id, new IronSourceError(509, "No Fill"));
            else {
                readyRewarded.add(id);
                rewardedListener.onRewardedVideoAdLoadSuccess(id);
            }
        });
    }

    /**
     * Every shown rewarded video is rewarded between open and close with no playback to finish,
     * unlike the IronSource SDK, which rewards only on completion.
     */
    public static void showISDemandOnlyRewardedVideo(String id) {
        boolean ready = readyRewarded.remove(id);
        post(() -> {
            if (!ready) {
                rewardedListener.onRewardedVideoAdShowFailed(id, new IronSourceError(509, "No ads to show"));
                return;
            }
            rewardedListener.onRewardedVideoAdOpened(id);
            rewardedListener.onRewardedVideoAdRewarded(id);
            rewardedListener.onRewardedVideoAdClosed(id);
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
