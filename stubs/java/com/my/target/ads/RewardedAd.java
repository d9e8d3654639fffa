// Stand-in for the myTarget SDK's rewarded ad: FullscreenAd with the rewarded ad's listener.
package com.my.target.ads;

import android.content.Context;

public class RewardedAd extends FullscreenAd<RewardedAd.RewardedAdListener> {
    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);
        void onNoAd(String reason, RewardedAd ad);
        void onDisplay(RewardedAd ad);
        void onReward(Reward reward, RewardedAd ad);
        void onClick(RewardedAd ad);
        void onDismiss(RewardedAd ad);
    }

    public RewardedAd(int slotId, Context context) { super(slotId); }

    @Override void onLoad(RewardedAdListener listener) { listener.onLoad(this); }

    @Override void onNoAd(RewardedAdListener listener, String reason) { listener.onNoAd(reason, this); }

    /**
     * Each show fires display, reward and dismiss at once, whereas myTarget rewards only a view
     * the user has earned.
     */
    @Override void onShow(RewardedAdListener listener) {
        listener.onDisplay(this);
        listener.onReward(new Reward(), this);
        listener.onDismiss(this);
    }
}
