// Stand-in for the FairBid (Fyber) SDK: what Interstitial and Rewarded share, one per kind.
package com.fyber.fairbid.ads;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.HashMap;
import java.util.Map;

class FullscreenAds {
    private final Map<String, ImpressionData> available = new HashMap<>();
    InterstitialListener listener;

    void request(String placementId) {
        boolean fill = FairBid.fill();
        FairBid.post(() -> {
            if (fill) available.put(placementId, new ImpressionData());
            if (listener == null) return;
            listener.onRequestStart(placementId);
            if (fill) listener.onAvailable(placementId);
            else listener.onUnavailable(placementId);
        });
    }

    /**
     * One show reports show, completion and hide back to back, where FairBid spreads them over the
     * ad's time on screen, and no click is ever reported.
     */
    void show(String placementId, boolean completed) {
        ImpressionData data = available.remove(placementId);
        FairBid.post(() -> {
            if (listener == null) return;
            if (data == null) {
                listener.onShowFailure(placementId, new ImpressionData());
                return;
            }
            listener.onShow(placementId, data);
            if (listener instanceof RewardedListener) ((RewardedListener) listener).onCompletion(placementId, completed);
            listener.onHide(placementId);
        });
    }

    boolean isAvailable(String placementId) { return available.containsKey(placementId); }

    ImpressionData getImpressionData(String placementId) { return available.get(placementId); }
}
