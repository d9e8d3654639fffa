// Stand-in for the AppLovin ad service (com.applovin.sdk.AppLovinAdService): loads a zone ad, or one of a
// size, and reports it (or no fill, 204, after AppLovinSdk.failNextLoad) on the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    AppLovinAdService() {}

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        load(listener);
    }

    /**
     * The zone id is ignored here, unlike AppLovin.
     */
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        load(listener);
    }

    private void load(AppLovinAdLoadListener listener) {
        boolean fail = AppLovinSdk.failNextLoad;
        AppLovinSdk.failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) listener.failedToReceiveAd(204);
            else listener.adReceived(new AppLovinAd() {});
        });
    }
}
