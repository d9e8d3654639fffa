// Stand-in for the Yandex Mobile Ads SDK's interstitial ad: FullscreenAd with the interstitial's listener.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import com.yandex.mobile.ads.common.FullscreenAd;

public class InterstitialAd extends FullscreenAd<InterstitialAdEventListener> {
    public InterstitialAd(Context context) {}

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) { setListener(listener); }
}
