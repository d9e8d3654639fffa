// Stand-in for the FairBid (Fyber) SDK: rewarded events (the interstitial ones plus completion).
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public interface RewardedListener extends InterstitialListener {
    void onCompletion(String placementId, boolean userRewarded);
}
