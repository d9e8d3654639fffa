// Stand-in for what the Yandex Mobile Ads SDK's interstitial and rewarded ads share: loads its block and reports to
// its listener on the main looper.
package com.yandex.mobile.ads.common;

public abstract class FullscreenAd<L extends FullscreenAdEventListener> {
    private String blockId;
    private L listener;
    private boolean loaded;

    /** Called between the shown and dismissed events of a show. */
    protected void onWatched(L listener) {}

    protected void setListener(L listener) { this.listener = listener; }

    public void setBlockId(String blockId) { this.blockId = blockId; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        AdRequestError error = MobileAds.takeFailure(blockId);
        MobileAds.post(() -> {
            if (listener == null) return;
            loaded = error == null;
            if (loaded) listener.onAdLoaded();
            else listener.onAdFailedToLoad(error);
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        MobileAds.post(() -> {
            L l = listener;
            if (l == null) return;
            l.onAdShown();
            onWatched(l);
            l.onAdDismissed();
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
