// Stand-in for the Yandex Mobile Ads SDK's interstitial listener.
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.FullscreenAdEventListener;

public interface InterstitialAdEventListener extends FullscreenAdEventListener {
}
