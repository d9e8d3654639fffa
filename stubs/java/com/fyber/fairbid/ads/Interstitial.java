// Stand-in for the FairBid (Fyber) SDK: interstitial ads by placement id.
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public class Interstitial {
    private static final FullscreenAds ads = new FullscreenAds();

    public static void setInterstitialListener(InterstitialListener listener) { ads.listener = listener; }

    public static void request(String placementId) { ads.request(placementId); }

    public static boolean isAvailable(String placementId) { return ads.isAvailable(placementId); }

    public static ImpressionData getImpressionData(String placementId) { return ads.getImpressionData(placementId); }

    /**
     * The activity is ignored and nothing is drawn, unlike FairBid, which shows the ad in it.
     */
    public static void show(String placementId, Activity activity) { ads.show(placementId, false); }
}
