// Stand-in for the myTarget SDK's interstitial ad: loads a slot (or a bid id) and reports to its listener on the main looper.
package com.my.target.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.my.target.common.CustomParams;
import com.my.target.common.MyTargetManager;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);
        void onNoAd(String reason, InterstitialAd ad);
        void onDisplay(InterstitialAd ad);
        void onVideoCompleted(InterstitialAd ad);
        void onClick(InterstitialAd ad);
        void onDismiss(InterstitialAd ad);
    }

    private final int slotId;
    private final CustomParams customParams = new CustomParams();
    private boolean mediationEnabled = true;
    private InterstitialAdListener listener;
    private String adSource;

    public InterstitialAd(int slotId, Context context) { this.slotId = slotId; }

    public InterstitialAdListener getListener() { return listener; }
    public void setListener(InterstitialAdListener listener) { this.listener = listener; }
    public void setMediationEnabled(boolean enabled) { mediationEnabled = enabled; }
    public CustomParams getCustomParams() { return customParams; }
    /** What filled the ad: "bid:" + bid id or "slot:" + slot id; null until loaded and after show. */
    public String getAdSource() { return adSource; }

    public void loadFromBid(String bidId) { request("bid:" + bidId); }

    public void load() { request("slot:" + slotId); }

    private void request(String source) {
        boolean fail = MyTargetManager.takeFailure();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (fail) {
                listener.onNoAd("No ad for slot " + slotId, this);
            } else {
                adSource = source;
                listener.onLoad(this);
            }
        });
    }

    public void show(Activity activity) {
        if (adSource == null) return;
        adSource = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdListener l = listener;
            if (l == null) return;
            l.onDisplay(this);
            l.onVideoCompleted(this);
            l.onDismiss(this);
        });
    }

    public void destroy() {
        listener = null;
        adSource = null;
    }
}
