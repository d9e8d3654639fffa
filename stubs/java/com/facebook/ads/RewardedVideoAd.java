// Stand-in for the Audience Network (Facebook) SDK: a rewarded video ad.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullscreenAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) { super(placementId); }

    @Override void onShow(RewardedVideoAdListener listener) {
        listener.onLoggingImpression(this);
        // Always sent here; the SDK sends it only once the video plays to the end.
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }
}
