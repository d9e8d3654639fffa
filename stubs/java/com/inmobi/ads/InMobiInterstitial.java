// Stand-in for the InMobi SDK's interstitial/rewarded ad (com.inmobi.ads.InMobiInterstitial): one class for both
// formats, so a show reports displayed, rewards unlocked and dismissed.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private Map<String, String> extras;
    private AdMetaInfo fetched;
    private AdMetaInfo loaded;

    private final PreloadManager preloadManager = new PreloadManager() {
        @Override public void preload() { request(true); }
        @Override public void load() {
            AdMetaInfo info = fetched;
            fetched = null;
            if (info == null) request(false);
            else new Handler(Looper.getMainLooper()).post(() -> {
                loaded = info;
                listener.onAdLoadSucceeded(InMobiInterstitial.this, info);
            });
        }
    };

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> value) { extras = value; }
    public PreloadManager getPreloadManager() { return preloadManager; }
    public boolean isReady() { return loaded != null; }
    public void load() { request(false); }

    /**
     * The loaded ad is taken at call time, so a second show fails; unlike InMobi, every show also
     * reports rewards unlocked, with an empty map, even for plain interstitials.
     */
    public void show() {
        AdMetaInfo info = loaded;
        loaded = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (info == null) {
                listener.onAdDisplayFailed(this);
                return;
            }
            listener.onAdDisplayed(this, info);
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }

    private void request(boolean fetchOnly) {
        boolean fail = InMobiSdk.failNextLoad;
        InMobiSdk.failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) {
                InMobiAdRequestStatus status = new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill");
                if (fetchOnly) listener.onAdFetchFailed(this, status);
                else listener.onAdLoadFailed(this, status);
                return;
            }
            AdMetaInfo info = AdMetaInfo.forPlacement(placementId);
            if (fetchOnly) {
                fetched = info;
                listener.onAdFetchSuccessful(this, info);
            } else {
                loaded = info;
                listener.onAdLoadSucceeded(this, info);
            }
        });
    }
}
