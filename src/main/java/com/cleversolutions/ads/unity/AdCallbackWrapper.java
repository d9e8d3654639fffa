/*
 * Passes ad events from an AdCallback to a CASCallback. Most events are handed on unchanged.
 * onShown instead turns the network name into a position in AdNetwork.values() and passes that
 * with the CPM and price accuracy.
 */
package com.cleversolutions.ads.unity;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdNetwork;
import com.cleversolutions.ads.AdStatusHandler;

import org.jetbrains.annotations.NotNull;

final class AdCallbackWrapper implements AdCallback {

    public final CASCallback unityCallback;

    AdCallbackWrapper(CASCallback unityCallback) {
        this.unityCallback = unityCallback;
    }

    @Override
    public void onShown(@NotNull AdStatusHandler info) {
        String sourceName = info.getNetwork();
        String[] networks = AdNetwork.values();
        // Index of the network name, or the array length when it is not listed
        int i = 0;
        // equals is called on the array entry, so a null network name matches nothing and also
        // yields the array length.
        while (i < networks.length && !networks[i].equals(sourceName)) {
            i++;
        }

        unityCallback.onOpening(i, info.getCpm(), info.getPriceAccuracy());
    }

    @Override
    public void onShowFailed(@NotNull String message) {
        this.unityCallback.onShowFailed(message);
    }

    @Override
    public void onClicked() {
        this.unityCallback.onClicked();
    }

    @Override
    public void onComplete() {
        this.unityCallback.onComplete();
    }

    @Override
    public void onClosed() {
        this.unityCallback.onClosed();
    }

}
