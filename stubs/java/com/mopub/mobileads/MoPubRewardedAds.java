// Stand-in for the MoPub SDK's rewarded ads (com.mopub.mobileads.MoPubRewardedAds): loads and shows by ad unit id,
// reporting to the one listener set after init.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedAds {
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedAdListener listener;

    public static void setRewardedAdListener(MoPubRewardedAdListener value) { listener = value; }
    public static boolean hasRewardedAd(String adUnitId) { return loaded.contains(adUnitId); }

    public static void loadRewardedAd(String adUnitId, MoPubRewardedAdManager.RequestParameters parameters,
                                      MediationSettings... settings) {
        boolean fail = MoPub.failNextLoad;
        MoPub.failNextLoad = false;
        post(() -> {
            if (listener == null) return;
            if (fail) listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            else {
                loaded.add(adUnitId);
                listener.onRewardedAdLoadSuccess(adUnitId);
            }
        });
    }

    /**
     * Plays no video, unlike MoPub: a loaded unit gets started, completed with a new MoPubReward,
     * then closed; any other unit gets AD_SHOW_ERROR.
     */
    public static void showRewardedAd(String adUnitId) {
        boolean ready = loaded.remove(adUnitId);
        post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onRewardedAdShowError(adUnitId, MoPubErrorCode.AD_SHOW_ERROR);
                return;
            }
            listener.onRewardedAdStarted(adUnitId);
            listener.onRewardedAdCompleted(Collections.singleton(adUnitId), new MoPubReward());
            listener.onRewardedAdClosed(adUnitId);
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
