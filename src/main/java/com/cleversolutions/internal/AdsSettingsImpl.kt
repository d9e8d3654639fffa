/*
 * Holds the SDK's settings in plain in-memory fields behind getter and setter pairs. Setting muted
 * sounds or debug mode also forwards the value to MediationAdapterRegistry, while the other
 * setters only store it. Consent, do-not-sell and children tagging are kept as three-state ints: 0
 * when never set, 1 for true and 2 for false.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.internal.mediation.MediationAdapterRegistry

/**
 * The SDK's settings; debug mode and muted sounds are passed on to the initialized adapters.
 */
internal class AdsSettingsImpl : AdsSettings {
    private var analytics = false
    /**
     * Stays 0 until setConsent is called, then becomes 1 or 2. getConsent is true only for 1, so
     * both 0 and 2 read as false, while getUserConsent exposes the raw value.
     */
    private var userConsent = 0
    /**
     * Uses the same encoding as userConsent, but only the raw value can be read, through
     * getCcpaStatus.
     */
    private var ccpaStatus = 0
    private var taggedAudience = 0
    private var muted = false
    private var refreshInterval = 30
    private var interInterval = 0
    private var mode = 2
    private var debug = false
    private var interstitialForRewarded = false
    private var callbacksInUIThread = true
    /**
     * getTestDeviceIDs returns this set itself, so callers that add IDs change it directly.
     */
    private val testDevices = HashSet<String>()
    private var pluginName: String? = null
    private var pluginVersion: String? = null

    override fun getAnalyticsCollectionEnabled() = analytics
    override fun setAnalyticsCollectionEnabled(value: Boolean) {
        analytics = value
    }

    override fun getConsent() = userConsent == 1
    override fun setConsent(value: Boolean) {
        userConsent = if (value) 1 else 2
    }

    override fun setDoNotSell(value: Boolean) {
        ccpaStatus = if (value) 1 else 2
    }

    override fun isTaggedForChildren() = taggedAudience == 1
    override fun setTaggedForChildren(value: Boolean) {
        taggedAudience = if (value) 1 else 2
    }

    override fun getMutedAdSounds() = muted
    override fun setMutedAdSounds(value: Boolean) {
        muted = value
        // Forwarded at once, in addition to being stored here for the getter.
        MediationAdapterRegistry.setMuteAdSounds(value)
    }

    override fun getBannerRefreshInterval() = refreshInterval
    override fun setBannerRefreshInterval(value: Int) {
        refreshInterval = value
    }

    override fun getInterstitialInterval() = interInterval
    override fun setInterstitialInterval(value: Int) {
        interInterval = value
    }

    override fun getLoadingMode() = mode
    override fun setLoadingMode(value: Int) {
        mode = value
    }

    override fun getDebugMode() = debug
    override fun setDebugMode(value: Boolean) {
        debug = value
        // ErrorLogger.d checks MediationAdapterRegistry.isDebugMode, not this field, so debug log
        // lines depend on the registry side.
        MediationAdapterRegistry.setDebugMode(value)
    }

    override fun getUserConsent() = userConsent

    override fun getCcpaStatus() = ccpaStatus

    override fun getTaggedAudience() = taggedAudience

    override fun getTestDeviceIDs() = testDevices

    override fun getAllowInterstitialAdsWhenVideoCostAreLower() = interstitialForRewarded
    override fun setAllowInterstitialAdsWhenVideoCostAreLower(value: Boolean) {
        interstitialForRewarded = value
    }

    override fun isExecuteCallbacksInUIThread() = callbacksInUIThread
    override fun setExecuteCallbacksInUIThread(value: Boolean) {
        callbacksInUIThread = value
    }

    override fun getPluginPlatformName() = pluginName
    override fun setPluginPlatformName(value: String?) {
        pluginName = value
    }

    override fun getPluginPlatformVersion() = pluginVersion
    override fun setPluginPlatformVersion(value: String?) {
        pluginVersion = value
    }

    /**
     * Called by the Unity bridge once it set the plugin's platform: logs it in debug mode.
     */
    fun logPluginPlatform() {
        // Goes through ErrorLogger.d, so nothing is written outside debug mode; unset values print
        // as null.
        ErrorLogger.d("Plugin platform $pluginName $pluginVersion")
    }
}
