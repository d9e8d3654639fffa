// Stand-in for a loaded AppLovin MAX ad and the loading shared by the MAX ad classes (package-private):
// a load fills with an "AppLovin" ad whose revenue is AppLovinSdk.maxRevenue, or fails with no fill (204) after
// AppLovinSdk.failNextLoad, reported on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import java.util.function.Consumer;

final class MaxLoadedAd implements MaxAd {
    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private final double revenue = AppLovinSdk.maxRevenue;

    @Override
    public String getNetworkName() { return "AppLovin"; }

    @Override
    public double getRevenue() { return revenue; }

    /** Loads for adUnitId; on fill, onFilled runs (with the ad) before the listener hears of it. */
    static void load(String adUnitId, MaxAdListener listener, Consumer<MaxAd> onFilled) {
        boolean fail = AppLovinSdk.failNextLoad;
        AppLovinSdk.failNextLoad = false;
        MaxLoadedAd ad = new MaxLoadedAd();
        post(() -> {
            if (fail) listener.onAdLoadFailed(adUnitId, new MaxError() {
                public int getCode() { return 204; }

                public String getMessage() { return "No Fill"; }

                public String getAdLoadFailureInfo() { return adUnitId + ": no network filled"; }
            });
            else {
                onFilled.accept(ad);
                listener.onAdLoaded(ad);
            }
        });
    }
}
