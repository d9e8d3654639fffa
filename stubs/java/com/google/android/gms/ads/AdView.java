// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView): a plain layout of
// the set size; loadAd reports loaded (or the failure set by MobileAds.failNextLoad) to its AdListener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /**
     * No network call is made here and neither the ad size nor the ad unit id is checked, unlike
     * the Google Mobile Ads AdView; the result is posted on the main looper to the listener set at
     * call time, without a null check.
     */
    public void loadAd(AdRequest request) {
        boolean fail = MobileAds.failNextLoad;
        MobileAds.failNextLoad = false;
        AdListener listener = adListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            else listener.onAdLoaded();
        });
    }

    /**
     * Empty here, while the Google Mobile Ads AdView pauses and resumes its refresh and playback.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}
