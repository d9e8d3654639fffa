// Stand-in for the AppLovin MAX interstitial (com.applovin.mediation.ads.MaxInterstitialAd): loads (see
// MaxLoadedAd); showAd reports displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    public void loadAd() { MaxLoadedAd.load(adUnitId, listener, loaded -> ad = loaded); }

    public boolean isReady() { return ad != null; }

    /**
     * Reports displayed and hidden at once without showing anything, unlike the SDK, which reports
     * hidden on close.
     */
    public void showAd() {
        MaxAd shown = ad;
        MaxAdListener l = listener;
        if (shown == null) return;
        ad = null;
        MaxLoadedAd.post(() -> {
            l.onAdDisplayed(shown);
            l.onAdHidden(shown);
        });
    }

    public void destroy() {
        ad = null;
        listener = null;
    }
}
