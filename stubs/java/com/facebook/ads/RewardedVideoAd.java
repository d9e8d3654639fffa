// Stand-in for the Audience Network (Facebook) SDK: a rewarded video ad.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private AdLoadConfig<RewardedVideoAdListener> config;
    private boolean loaded, destroyed;

    public RewardedVideoAd(Context context, String placementId) { this.placementId = placementId; }

    public AdLoadConfig<RewardedVideoAdListener> buildLoadAdConfig() { return new AdLoadConfig<>(); }

    public void loadAd(AdLoadConfig<RewardedVideoAdListener> config) {
        this.config = config;
        boolean fill = AudienceNetworkAds.fill(placementId, config);
        AudienceNetworkAds.post(() -> {
            if (destroyed) return;
            loaded = fill;
            if (fill) config.listener.onAdLoaded(this);
            else config.listener.onError(this, AudienceNetworkAds.noFill());
        });
    }

    public boolean show() {
        if (!loaded || destroyed) return false;
        loaded = false;
        RewardedVideoAdListener listener = config.listener;
        AudienceNetworkAds.post(() -> {
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        });
        return true;
    }

    public boolean isAdLoaded() { return loaded; }

    public boolean isAdInvalidated() { return destroyed; }

    public void destroy() { destroyed = true; }
}
