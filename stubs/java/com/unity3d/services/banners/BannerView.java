// Stand-in for the Unity Ads SDK's banner view (com.unity3d.services.banners.BannerView).
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.unity3d.ads.UnityAds;

public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView bannerView);
        void onBannerClick(BannerView bannerView);
        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);
        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
    }

    public IListener getListener() { return listener; }
    public void setListener(IListener value) { listener = value; }

    public void load() {
        boolean fail = UnityAds.failNextLoad;
        UnityAds.failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            IListener l = listener;
            if (l == null) return;
            if (fail) l.onBannerFailedToLoad(this, new BannerErrorInfo("No fill for placement " + placementId, BannerErrorCode.NO_FILL));
            else l.onBannerLoaded(this);
        });
    }

    /**
     * Destroy only drops the listener, whereas the SDK's BannerView also releases its ad.
     */
    public void destroy() { listener = null; }
}
