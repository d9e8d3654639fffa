// Stand-in for the Yandex Mobile Ads SDK's banner view: loads its block and reports to its listener on the main looper.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.widget.RelativeLayout;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

public class BannerAdView extends RelativeLayout {
    private String blockId;
    private AdSize adSize;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) { super(context); }

    public void setBlockId(String blockId) { this.blockId = blockId; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

    /**
     * The request's targeting is ignored here, whereas the SDK sends it with the load.
     */
    public void loadAd(AdRequest request) {
        AdRequestError error = MobileAds.takeFailure(blockId);
        MobileAds.post(() -> {
            if (listener == null) return;
            if (error == null) listener.onAdLoaded();
            else listener.onAdFailedToLoad(error);
        });
    }

    public void destroy() { listener = null; }
}
