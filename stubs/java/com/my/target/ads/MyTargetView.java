// Stand-in for the myTarget SDK's banner view: loads a slot (or a bid id) and reports to its listener on the main looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;
import com.my.target.common.CustomParams;
import com.my.target.common.MyTargetManager;

public class MyTargetView extends RelativeLayout {
    public enum AdSize { ADSIZE_320x50, ADSIZE_300x250, ADSIZE_728x90 }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);
        void onNoAd(String reason, MyTargetView view);
        void onShow(MyTargetView view);
        void onClick(MyTargetView view);
    }

    private final CustomParams customParams = new CustomParams();
    private int slotId;
    private AdSize adSize = AdSize.ADSIZE_320x50;
    private boolean refreshAd = true, mediationEnabled = true, loaded;
    private MyTargetViewListener listener;
    private String bidId;

    public MyTargetView(Context context) { super(context); }

    public int getSlotId() { return slotId; }
    public void setSlotId(int slotId) { this.slotId = slotId; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setRefreshAd(boolean refreshAd) { this.refreshAd = refreshAd; }
    public void setMediationEnabled(boolean enabled) { mediationEnabled = enabled; }
    public MyTargetViewListener getListener() { return listener; }
    public void setListener(MyTargetViewListener listener) { this.listener = listener; }
    public CustomParams getCustomParams() { return customParams; }
    /** The bid id of the last loadFromBid, null for a slot load. */
    public String getBidId() { return bidId; }

    public void loadFromBid(String bidId) {
        this.bidId = bidId;
        request();
    }

    public void load() {
        bidId = null;
        request();
    }

    /**
     * Fetches nothing, unlike myTarget: it posts onLoad, or onNoAd when takeFailure returns true,
     * and never refreshes, whatever setRefreshAd was given.
     */
    private void request() {
        boolean fail = MyTargetManager.takeFailure();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            loaded = !fail;
            if (fail) listener.onNoAd("No ad for slot " + slotId, this);
            else listener.onLoad(this);
        });
    }

    /**
     * onShow fires on each attach to a window after a successful load, with no ad drawn.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && listener != null) listener.onShow(this);
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
