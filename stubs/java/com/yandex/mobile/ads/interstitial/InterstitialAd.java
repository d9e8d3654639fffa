// Stand-in for the Yandex Mobile Ads SDK's interstitial ad: loads its block and reports to its listener on the main looper.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

public class InterstitialAd {
    private String blockId;
    private InterstitialAdEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setBlockId(String blockId) { this.blockId = blockId; }
    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) { this.listener = listener; }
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
            InterstitialAdEventListener l = listener;
            if (l == null) return;
            l.onAdShown();
            l.onAdDismissed();
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
