package com.cleversolutions.ads;

import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * Global SDK settings. Privacy values: userConsent 0 unset, 1 accepted, 2 denied; ccpaStatus 0
 * unset, 1 opt-out (do not sell), 2 opt-in; taggedAudience 0 unset, 1 children, 2 not children.
 */
public interface AdsSettings {
    /**
     * Switches analytics collection on or off.
     */
    boolean getAnalyticsCollectionEnabled();

    void setAnalyticsCollectionEnabled(boolean value);

    /**
     * True when userConsent is 1; setting it makes userConsent 1 or 2.
     */
    boolean getConsent();

    /**
     * There is no way back to unset: false stores 2, true stores 1.
     */
    void setConsent(boolean value);

    /**
     * Sets ccpaStatus to 1 (true) or 2.
     */
    void setDoNotSell(boolean value);

    /**
     * True when taggedAudience is 1; setting it makes taggedAudience 1 or 2.
     */
    boolean isTaggedForChildren();

    /**
     * False stores 2, so the audience no longer reads as unset.
     */
    void setTaggedForChildren(boolean value);

    boolean getMutedAdSounds();

    void setMutedAdSounds(boolean value);

    /**
     * Seconds a banner is shown before the next one loads.
     */
    int getBannerRefreshInterval();

    /**
     * In seconds, as getBannerRefreshInterval returns.
     */
    void setBannerRefreshInterval(int value);

    /**
     * Least seconds between two interstitial impressions.
     */
    int getInterstitialInterval();

    void setInterstitialInterval(int value);

    /**
     * Ordinal of LoadingManagerMode (5 = Manual).
     */
    int getLoadingMode();

    /**
     * Takes a LoadingManagerMode ordinal, 0..5.
     */
    void setLoadingMode(int value);

    boolean getDebugMode();

    void setDebugMode(boolean value);

    int getUserConsent();

    int getCcpaStatus();

    int getTaggedAudience();

    /**
     * Devices listed here are treated as test devices.
     */
    Set<String> getTestDeviceIDs();

    /**
     * Lets a rewarded show fall back to an interstitial.
     */
    boolean getAllowInterstitialAdsWhenVideoCostAreLower();

    void setAllowInterstitialAdsWhenVideoCostAreLower(boolean value);

    boolean isExecuteCallbacksInUIThread();

    void setExecuteCallbacksInUIThread(boolean value);

    /**
     * Null when no plugin platform is set, as for a plain Android app.
     */
    @Nullable
    String getPluginPlatformName();

    void setPluginPlatformName(@Nullable String value);

    @Nullable
    String getPluginPlatformVersion();

    void setPluginPlatformVersion(@Nullable String value);
}
