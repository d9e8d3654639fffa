// Stand-in for the Audience Network (Facebook) SDK: an interstitial ad.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private AdLoadConfig<InterstitialAdListener> config;
    private boolean loaded, destroyed;

    public InterstitialAd(Context context, String placementId) { this.placementId = placementId; }

    public AdLoadConfig<InterstitialAdListener> buildLoadAdConfig() { return new AdLoadConfig<>(); }

    public void loadAd(AdLoadConfig<InterstitialAdListener> config) {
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
        InterstitialAdListener listener = config.listener;
        AudienceNetworkAds.post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }

    public boolean isAdLoaded() { return loaded; }

    public boolean isAdInvalidated() { return destroyed; }

    public void destroy() { destroyed = true; }
}
