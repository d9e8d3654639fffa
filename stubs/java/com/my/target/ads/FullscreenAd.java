// Stand-in for what the myTarget SDK's interstitial and rewarded ads share: loads a slot (or a bid id) and reports to
// its listener on the main looper.
package com.my.target.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.my.target.common.CustomParams;
import com.my.target.common.MyTargetManager;

abstract class FullscreenAd<L> {
    private final int slotId;
    private final CustomParams customParams = new CustomParams();
    private boolean mediationEnabled = true;
    private L listener;
    private String adSource;

    FullscreenAd(int slotId) { this.slotId = slotId; }

    /** Tells the listener of a load. */
    abstract void onLoad(L listener);

    abstract void onNoAd(L listener, String reason);

    /** Tells the listener of a whole show, from display to dismiss. */
    abstract void onShow(L listener);

    public L getListener() { return listener; }
    public void setListener(L listener) { this.listener = listener; }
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
                onNoAd(listener, "No ad for slot " + slotId);
            } else {
                adSource = source;
                onLoad(listener);
            }
        });
    }

    public void show(Activity activity) {
        if (adSource == null) return;
        adSource = null;
        // Display and dismiss arrive on one main-looper turn in this stub, unlike myTarget, where
        // dismiss waits for the user.
        new Handler(Looper.getMainLooper()).post(() -> {
            L l = listener;
            if (l != null) onShow(l);
        });
    }

    public void destroy() {
        listener = null;
        adSource = null;
    }
}
