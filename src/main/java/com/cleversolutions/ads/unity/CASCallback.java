package com.cleversolutions.ads.unity;

/**
 * Ad content callbacks, implemented on Unity's side.
 */
public interface CASCallback {
    /**
     * @param net index of the network in AdNetwork.values()
     */
    void onOpening(int net, double cpm, int accuracy);

    /**
     * message tells why showing the ad failed.
     */
    void onShowFailed(String message);

    void onClicked();

    void onComplete();

    void onClosed();
}
