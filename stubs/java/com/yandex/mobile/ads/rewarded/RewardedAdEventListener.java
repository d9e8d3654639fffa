// Stand-in for the Yandex Mobile Ads SDK's rewarded listener.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;

public interface RewardedAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onAdShown();
    void onAdDismissed();
    void onLeftApplication();
    void onReturnedToApplication();
    void onRewarded(Reward reward);
}
