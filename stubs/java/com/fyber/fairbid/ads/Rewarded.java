// Stand-in for the FairBid (Fyber) SDK: rewarded ads by placement id. Tests may set
// incompleteNextShow to make the next show report the video not completed.
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

public class Rewarded {
    public static boolean incompleteNextShow;
    private static final FullscreenAds ads = new FullscreenAds();

    public static void setRewardedListener(RewardedListener listener) { ads.listener = listener; }

    public static void request(String placementId) { ads.request(placementId); }

    public static boolean isAvailable(String placementId) { return ads.isAvailable(placementId); }

    public static ImpressionData getImpressionData(String placementId) { return ads.getImpressionData(placementId); }

    public static void show(String placementId, Activity activity) {
        boolean completed = !incompleteNextShow;
        incompleteNextShow = false;
        ads.show(placementId, completed);
    }
}
