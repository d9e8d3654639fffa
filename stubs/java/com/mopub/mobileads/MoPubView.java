// Stand-in for the MoPub SDK's banner view (com.mopub.mobileads.MoPubView): loads a creative of the asked height.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.mopub.common.MoPub;

public class MoPubView extends View {
    public enum MoPubAdSize {
        HEIGHT_50(320, 50), HEIGHT_90(728, 90), HEIGHT_250(300, 250);

        private final int width;
        private final int height;

        MoPubAdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;
    private String adUnitId;
    private boolean autorefresh = true;
    private boolean testing;
    private String keywords;
    private String userDataKeywords;
    private int adWidth;
    private int adHeight;

    public MoPubView(Context context) { super(context); }

    public void setBannerAdListener(BannerAdListener value) { listener = value; }
    public void setAdUnitId(String value) { adUnitId = value; }
    public void setAutorefreshEnabled(boolean value) { autorefresh = value; }
    public void setTesting(boolean value) { testing = value; }
    public void setKeywords(String value) { keywords = value; }
    public void setUserDataKeywords(String value) { userDataKeywords = value; }
    public int getAdWidth() { return adWidth; }
    public int getAdHeight() { return adHeight; }

    /**
     * Fetches no creative, unlike MoPub: it posts loaded, setting the width and height from the
     * size, or NO_FILL when MoPub.failNextLoad was set; autorefresh is stored but never acted on.
     */
    public void loadAd(MoPubAdSize size) {
        boolean fail = MoPub.failNextLoad;
        MoPub.failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (fail) listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            else {
                adWidth = size.width;
                adHeight = size.height;
                listener.onBannerLoaded(this);
            }
        });
    }

    public void destroy() { listener = null; }
}
