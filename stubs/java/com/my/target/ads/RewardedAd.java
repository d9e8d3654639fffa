// Stand-in for the myTarget SDK's rewarded ad: loads a slot (or a bid id) and reports to its listener on the main looper.
package com.my.target.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.my.target.common.CustomParams;
import com.my.target.common.MyTargetManager;

public class RewardedAd {
    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);
        void onNoAd(String reason, RewardedAd ad);
        void onDisplay(RewardedAd ad);
        void onReward(Reward reward, RewardedAd ad);
        void onClick(RewardedAd ad);
        void onDismiss(RewardedAd ad);
    }

    private final int slotId;
    private final CustomParams customParams = new CustomParams();
    private boolean mediationEnabled = true;
    private RewardedAdListener listener;
    private String adSource;

    public RewardedAd(int slotId, Context context) { this.slotId = slotId; }

    public RewardedAdListener getListener() { return listener; }
    public void setListener(RewardedAdListener listener) { this.listener = listener; }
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
            RewardedAdListener l = listener;
            if (l == null) return;
            l.onDisplay(this);
            l.onReward(new Reward(), this);
            l.onDismiss(this);
        });
    }

    public void destroy() {
        listener = null;
        adSource = null;
    }
}
