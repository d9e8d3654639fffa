// Stand-in for a Google Mobile Ads rewarded ad (com.google.android.gms.ads.rewarded.RewardedAd):
// load fills (or fails after MobileAds.failNextLoad); show reports shown, the reward, then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        boolean fail = MobileAds.failNextLoad;
        MobileAds.failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            else callback.onAdLoaded(new RewardedAd());
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    /**
     * Every show grants the reward between shown and dismissed, with no playback to finish, unlike
     * Google Mobile Ads, which rewards only once the user earns it.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) callback.onAdShowedFullScreenContent();
            listener.onUserEarnedReward(new RewardItem() {});
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
