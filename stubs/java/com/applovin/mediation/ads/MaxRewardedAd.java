// Stand-in for the AppLovin MAX rewarded ad (com.applovin.mediation.ads.MaxRewardedAd): one per ad unit;
// loads (see MaxLoadedAd); showAd reports displayed, the video, the reward, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAd ad;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        MaxRewardedAd instance = instances.get(adUnitId);
        if (instance == null) instances.put(adUnitId, instance = new MaxRewardedAd(adUnitId));
        return instance;
    }

    public static void updateActivity(Activity activity) {}

    public void setListener(MaxRewardedAdListener listener) { this.listener = listener; }

    public void loadAd() { MaxLoadedAd.load(adUnitId, listener, loaded -> ad = loaded); }

    public boolean isReady() { return ad != null; }

    /**
     * Display, video start and end, the reward and hide all fire together in one main-looper task,
     * whereas MAX spreads these callbacks over the time the ad is actually on screen.
     */
    public void showAd() {
        MaxAd shown = ad;
        MaxRewardedAdListener l = listener;
        if (shown == null) return;
        ad = null;
        MaxLoadedAd.post(() -> {
            l.onAdDisplayed(shown);
            l.onRewardedVideoStarted(shown);
            l.onRewardedVideoCompleted(shown);
            l.onUserRewarded(shown, new MaxReward() {});
            l.onAdHidden(shown);
        });
    }
}
