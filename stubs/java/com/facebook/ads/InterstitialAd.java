// Stand-in for the Audience Network (Facebook) SDK: an interstitial ad.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) { super(placementId); }

    @Override void onShow(InterstitialAdListener listener) {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        // Sent at once here; the SDK waits until the user closes the ad.
        listener.onInterstitialDismissed(this);
    }
}
