// Stand-in for the Yandex Mobile Ads SDK's rewarded listener.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.FullscreenAdEventListener;

public interface RewardedAdEventListener extends FullscreenAdEventListener {
    void onRewarded(Reward reward);
}
