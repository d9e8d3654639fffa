// Stand-in for the myTarget SDK's interstitial ad: FullscreenAd with the interstitial's listener.
package com.my.target.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd<InterstitialAd.InterstitialAdListener> {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);
        void onNoAd(String reason, InterstitialAd ad);
        void onDisplay(InterstitialAd ad);
        void onVideoCompleted(InterstitialAd ad);
        void onClick(InterstitialAd ad);
        void onDismiss(InterstitialAd ad);
    }

    public InterstitialAd(int slotId, Context context) { super(slotId); }

    @Override void onLoad(InterstitialAdListener listener) { listener.onLoad(this); }

    @Override void onNoAd(InterstitialAdListener listener, String reason) { listener.onNoAd(reason, this); }

    /**
     * Displays nothing, unlike myTarget: each show reports display, video completed and dismiss in
     * turn.
     */
    @Override void onShow(InterstitialAdListener listener) {
        listener.onDisplay(this);
        listener.onVideoCompleted(this);
        listener.onDismiss(this);
    }
}
