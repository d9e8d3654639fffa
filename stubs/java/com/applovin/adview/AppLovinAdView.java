// Stand-in for the AppLovin banner view (com.applovin.adview.AppLovinAdView): a plain layout that
// renders the ad it is given.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdClickListener clickListener;
    private AppLovinAd ad;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdClickListener(AppLovinAdClickListener listener) { clickListener = listener; }

    /**
     * The ad is kept but never drawn, unlike AppLovin's view.
     */
    public void renderAd(AppLovinAd ad) { this.ad = ad; }

    public void resume() {}

    public void pause() {}

    public void destroy() {
        ad = null;
        removeAllViews();
    }
}
