// Stand-in for a loaded AdColony full-screen ad (com.adcolony.sdk.AdColonyInterstitial): show() reports
// opened, the reward (to the listener set by AdColony.setRewardListener before this show) and closed.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneID;
    private final AdColonyInterstitialListener listener;
    private boolean used;

    AdColonyInterstitial(String zoneID, AdColonyInterstitialListener listener) {
        this.zoneID = zoneID;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneID;
    }

    /**
     * Nothing is displayed here, unlike AdColony's full-screen ad.
     */
    public boolean show() {
        if (used) return false;
        used = true;
        AdColonyRewardListener reward = AdColony.rewardListener;
        AdColony.rewardListener = null;
        AdColony.post(() -> {
            listener.onOpened(this);
            if (reward != null) reward.onReward(new AdColonyReward());
            listener.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        used = true;
        return true;
    }
}
