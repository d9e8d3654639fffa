// Stand-in for the FairBid (Fyber) SDK: a banner view. a(...) loads it; its impression (onShow)
// is reported the first time it turns visible after a load.
package com.fyber.fairbid.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.mediation.request.MediationRequest;

public class BannerAdView extends View {
    private final String placementId;
    private BannerListener listener;
    private ViewGroup container;
    private boolean loaded, shown, destroyed;

    public BannerAdView(Activity activity, int placementId) {
        super(activity);
        this.placementId = String.valueOf(placementId);
    }

    public void setBannerListener(BannerListener listener) { this.listener = listener; }

    /**
     * The container is kept, but the view is never added to it, while FairBid places the banner in
     * that container.
     */
    public void setInternalBannerOptions(BannerOptions options) { container = options.container; }

    public void a(int placementId, boolean b, MediationRequest request) {
        boolean fill = FairBid.fill();
        FairBid.post(() -> {
            BannerListener l = listener();
            if (destroyed || l == null) return;
            l.onRequestStart(this.placementId);
            if (!fill) {
                l.onError(this.placementId, new BannerError(RequestFailure.NO_FILL, "No fill"));
                return;
            }
            loaded = true;
            shown = false;
            l.onLoad(this.placementId);
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE || !loaded || shown || destroyed) return;
        shown = true;
        ImpressionData data = new ImpressionData();
        FairBid.post(() -> {
            BannerListener l = listener();
            if (!destroyed && l != null) l.onShow(placementId, data);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private BannerListener listener() { return listener != null ? listener : Banner.getBannerListener(); }
}
