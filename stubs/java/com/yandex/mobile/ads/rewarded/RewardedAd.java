// Stand-in for the Yandex Mobile Ads SDK's rewarded ad: FullscreenAd with the rewarded ad's listener, rewarding each show.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import com.yandex.mobile.ads.common.FullscreenAd;

public class RewardedAd extends FullscreenAd<RewardedAdEventListener> {
    public RewardedAd(Context context) {}

    public void setRewardedAdEventListener(RewardedAdEventListener listener) { setListener(listener); }

    @Override protected void onWatched(RewardedAdEventListener listener) { listener.onRewarded(new Reward()); }
}
