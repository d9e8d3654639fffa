// Stand-in for the Kidoz SDK: the interstitial listeners.
package com.kidoz.sdk.api.ui_views.interstitial;

public class BaseInterstitial {
    public interface IOnInterstitialEventListener {
        void onLoadFailed();

        void onNoOffers();

        void onReady();

        void onOpened();

        void onClosed();
    }

    public interface IOnInterstitialRewardedEventListener {
        void onRewardedStarted();

        void onRewardReceived();
    }
}
