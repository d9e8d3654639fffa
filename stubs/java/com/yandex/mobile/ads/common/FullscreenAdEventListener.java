// Stand-in for the events that the Yandex Mobile Ads SDK's interstitial and rewarded listeners share.
package com.yandex.mobile.ads.common;

public interface FullscreenAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onAdShown();
    void onAdDismissed();
    void onLeftApplication();
    void onReturnedToApplication();
}
