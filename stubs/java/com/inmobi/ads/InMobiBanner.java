// Stand-in for the InMobi SDK's banner view (com.inmobi.ads.InMobiBanner): loads directly, or preloads (bid) then loads.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import java.util.Map;

public class InMobiBanner extends View {
    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private boolean autoRefresh = true;
    private AnimationType animationType;
    private BannerAdEventListener listener;
    private Map<String, String> extras;
    private AdMetaInfo fetched;

    private final PreloadManager preloadManager = new PreloadManager() {
        @Override public void preload() { request(true); }
        @Override public void load() {
            AdMetaInfo info = fetched;
            fetched = null;
            if (info == null) request(false);
            else new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onAdLoadSucceeded(InMobiBanner.this, info); });
        }
    };

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    /**
     * Stored only: this stub never reloads, unlike the InMobi banner, which refreshes on its
     * interval while auto refresh is on.
     */
    public void setEnableAutoRefresh(boolean enabled) { autoRefresh = enabled; }
    public void setAnimationType(AnimationType type) { animationType = type; }
    public void setListener(BannerAdEventListener value) { listener = value; }
    public void setExtras(Map<String, String> value) { extras = value; }
    public PreloadManager getPreloadManager() { return preloadManager; }
    public void load(Context context) { request(false); }

    public void destroy() {
        listener = null;
        fetched = null;
    }

    /**
     * Failure comes only from InMobiSdk.failNextLoad, read and cleared at call time, so each
     * request consumes it once; with no listener at post time nothing is reported.
     */
    private void request(boolean fetchOnly) {
        boolean fail = InMobiSdk.failNextLoad;
        InMobiSdk.failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdEventListener l = listener;
            if (l == null) return;
            if (fail) {
                InMobiAdRequestStatus status = new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill");
                if (fetchOnly) l.onAdFetchFailed(this, status);
                else l.onAdLoadFailed(this, status);
                return;
            }
            AdMetaInfo info = AdMetaInfo.forPlacement(placementId);
            if (fetchOnly) {
                fetched = info;
                l.onAdFetchSuccessful(this, info);
            } else l.onAdLoadSucceeded(this, info);
        });
    }
}
