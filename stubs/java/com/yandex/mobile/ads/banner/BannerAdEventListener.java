// Stand-in for the Yandex Mobile Ads SDK's banner listener.
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;

public interface BannerAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onLeftApplication();
    void onReturnedToApplication();
}
