// Stand-in for the MoPub SDK's interstitial (com.mopub.mobileads.MoPubInterstitial).
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.mopub.common.MoPub;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean testing;
    private String keywords;
    private String userDataKeywords;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener value) { listener = value; }
    public void setTesting(boolean value) { testing = value; }
    public String getKeywords() { return keywords; }
    public void setKeywords(String value) { keywords = value; }
    public String getUserDataKeywords() { return userDataKeywords; }
    public void setUserDataKeywords(String value) { userDataKeywords = value; }
    public boolean isReady() { return ready; }

    /**
     * Makes no request, unlike MoPub: it posts loaded, or NO_FILL when MoPub.failNextLoad was set.
     */
    public void load() {
        boolean fail = MoPub.failNextLoad;
        MoPub.failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (fail) listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            else {
                ready = true;
                listener.onInterstitialLoaded(this);
            }
        });
    }

    /**
     * Displays nothing, unlike MoPub: it returns false unless loaded, else posts shown then
     * dismissed.
     */
    public boolean show() {
        if (!ready) return false;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdListener l = listener;
            if (l == null) return;
            l.onInterstitialShown(this);
            l.onInterstitialDismissed(this);
        });
        return true;
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}
