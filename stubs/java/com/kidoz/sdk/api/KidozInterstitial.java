// Stand-in for the Kidoz SDK: an interstitial or rewarded video ad.
package com.kidoz.sdk.api;

import android.app.Activity;

import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

public class KidozInterstitial {
    public enum AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    private final AD_TYPE type;
    private BaseInterstitial.IOnInterstitialEventListener listener;
    private BaseInterstitial.IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded;

    public KidozInterstitial(Activity activity, AD_TYPE type) { this.type = type; }

    public void setOnInterstitialEventListener(BaseInterstitial.IOnInterstitialEventListener listener) {
        this.listener = listener;
    }

    public void setOnInterstitialRewardedEventListener(BaseInterstitial.IOnInterstitialRewardedEventListener listener) {
        rewardedListener = listener;
    }

    public boolean isLoaded() { return loaded; }

    public void loadAd() {
        boolean fill = KidozSDK.fill();
        KidozSDK.post(() -> {
            loaded = fill;
            if (listener == null) return;
            if (fill) listener.onReady();
            else listener.onNoOffers();
        });
    }

    /**
     * Shows nothing, unlike the Kidoz SDK: unless loaded it does nothing, else it posts opened,
     * started and reward for rewarded video, then closed.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        KidozSDK.post(() -> {
            if (listener != null) listener.onOpened();
            if (rewardedListener != null && type == AD_TYPE.REWARDED_VIDEO) {
                rewardedListener.onRewardedStarted();
                rewardedListener.onRewardReceived();
            }
            if (listener != null) listener.onClosed();
        });
    }
}
