// Stand-in for the Audience Network (Facebook) SDK: a banner view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private final String placementId;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (size.height * context.getResources().getDisplayMetrics().density));
    }

    public AdLoadConfig<AdListener> buildLoadAdConfig() { return new AdLoadConfig<>(); }

    /**
     * Only load or no fill is reported here, and no impression or click follows, unlike a real
     * banner once it is shown.
     */
    public void loadAd(AdLoadConfig<AdListener> config) {
        boolean fill = AudienceNetworkAds.fill(placementId, config);
        AudienceNetworkAds.post(() -> {
            if (destroyed) return;
            if (fill) config.listener.onAdLoaded(this);
            else config.listener.onError(this, AudienceNetworkAds.noFill());
        });
    }

    public boolean isAdInvalidated() { return destroyed; }

    public void destroy() { destroyed = true; }
}
