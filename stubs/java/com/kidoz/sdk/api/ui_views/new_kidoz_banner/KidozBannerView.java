// Stand-in for the Kidoz SDK: the banner view (shown on load unless laid out without showing).
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.content.Context;
import android.view.View;

import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

public class KidozBannerView extends View {
    private BANNER_POSITION position;
    private KidozBannerListener listener;
    private boolean autoShow = true, destroyed;

    public KidozBannerView(Context context) { super(context); }

    public void setBannerPosition(BANNER_POSITION position) { this.position = position; }

    public void setKidozBannerListener(KidozBannerListener listener) { this.listener = listener; }

    public void setLayoutWithoutShowing() {
        autoShow = false;
        setVisibility(GONE);
    }

    /**
     * Fetches nothing, unlike the Kidoz SDK: it posts ready or no offers on the main looper and
     * never calls onBannerError.
     */
    public void load() {
        boolean fill = KidozSDK.fill();
        KidozSDK.post(() -> {
            if (destroyed || listener == null) return;
            if (!fill) {
                listener.onBannerNoOffers();
                return;
            }
            listener.onBannerReady();
            if (autoShow) show();
        });
    }

    public void show() {
        setVisibility(VISIBLE);
        if (listener != null) listener.onBannerViewAdded();
    }

    public void hide() { setVisibility(GONE); }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
