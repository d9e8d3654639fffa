// Stand-in for what the Audience Network (Facebook) SDK's interstitial and rewarded video ads share: loading with a
// config and showing once loaded, reported to the config's listener.
package com.facebook.ads;

abstract class FullscreenAd<L extends AdListener> implements Ad {
    private final String placementId;
    private AdLoadConfig<L> config;
    private boolean loaded, destroyed;

    FullscreenAd(String placementId) { this.placementId = placementId; }

    /** Tells the listener of a whole show, from display to close. */
    abstract void onShow(L listener);

    public AdLoadConfig<L> buildLoadAdConfig() { return new AdLoadConfig<>(); }

    public void loadAd(AdLoadConfig<L> config) {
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
        L listener = config.listener;
        AudienceNetworkAds.post(() -> onShow(listener));
        return true;
    }

    public boolean isAdLoaded() { return loaded; }

    public boolean isAdInvalidated() { return destroyed; }

    public void destroy() { destroyed = true; }
}
