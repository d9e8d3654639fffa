// Stand-in for the AppLovin interstitial dialog (com.applovin.adview.AppLovinInterstitialAdDialog):
// showAndRender reports the ad displayed, then hidden, on the main looper.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog() {}

    public void setAdClickListener(AppLovinAdClickListener listener) { clickListener = listener; }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    /**
     * Reports displayed and hidden at once, showing nothing, unlike the SDK; clicks are never
     * reported.
     */
    public void showAndRender(AppLovinAd ad) {
        AppLovinAdDisplayListener listener = displayListener;
        if (ad == null || listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.adDisplayed(ad);
            listener.adHidden(ad);
        });
    }
}
