// Stand-in for the AppLovin MAX banner view (com.applovin.mediation.ads.MaxAdView): a plain layout that
// loads (see MaxLoadedAd) on loadAd.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, MaxAdFormat format, AppLovinSdk sdk, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }

    public void loadAd() { MaxLoadedAd.load(adUnitId, listener, loaded -> {}); }

    /**
     * Does nothing here; the SDK stops the banner's automatic refresh.
     */
    public void stopAutoRefresh() {}

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
