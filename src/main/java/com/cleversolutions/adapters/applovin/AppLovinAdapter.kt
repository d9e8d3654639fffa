/*
 * Connects the AppLovin SDK to the mediation framework. It reads the SDK key, applies consent,
 * CCPA and age flags to the SDK's privacy settings, creates the SDK instance and starts SDK
 * initialization. It reports success when the SDK calls back. It also builds zone-based
 * interstitial, rewarded and banner agents and MAX bidding units. The shared sdk field is assigned
 * only in initMain, so the agent factories, the settings-change callbacks and AppLovinBidUnit.sdk
 * need initMain to have run first. initBidding must run before initMain for biddingUsed to switch
 * initialization to the activity and the max mediation provider.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

internal class AppLovinAdapter(net: String) : MediationAdapter(net),
    AppLovinSdk.SdkInitializationListener, AppLovinCommunicatorSubscriber {

    /**
     * Assigned in initMain; because it is lateinit, reading it earlier throws.
     */
    lateinit var sdk: AppLovinSdk
    /**
     * Set once initBidding creates any bidding unit; initMain then uses the activity instead of
     * contextService.context and sets the mediation provider to max.
     */
    private var biddingUsed = false

    override fun getCommunicatorId(): String = "cleveradssolutions"

    override fun getVersionAndVerify(): String = AppLovinSdk.VERSION

    override fun getRequiredVersion(): String = "10.3.3"

    override fun prepareSettings(info: MediationInfo) {
        // In demo mode the key stays empty, so initMain falls back to the placeholder key; a key
        // that is already set is never overwritten.
        if (appID.isEmpty() && !info.isDemo) {
            appID = info.readSettings().optString("SDK_KEY")
        }
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            appID = "YOUR_APPLOVIN_SDK_KEY"
        }
        val context = if (biddingUsed) contextService.activity else contextService.context
        // Metadata AL_gdpr overrides the framework value: "1" grants consent and any other value
        // denies it. Without the metadata, userConsent 0 leaves the SDK untouched, 1 grants and
        // any other value denies.
        getMetaData("AL_gdpr")?.let { AppLovinPrivacySettings.setHasUserConsent(it == "1", context) }
            ?: run {
                val gdprStatus = settings.userConsent
                if (gdprStatus != 0)
                    AppLovinPrivacySettings.setHasUserConsent(gdprStatus == 1, context)
            }
        // AL_ccpa "0" allows selling and any other value sets do-not-sell; in the fallback,
        // ccpaStatus 0 changes nothing, 2 allows selling and other values set do-not-sell.
        getMetaData("AL_ccpa")?.let {
            AppLovinPrivacySettings.setDoNotSell(it != "0", context)
        } ?: run {
            val ccpaStatus = settings.ccpaStatus
            if (ccpaStatus != 0)
                AppLovinPrivacySettings.setDoNotSell(ccpaStatus != 2, context)
        }
        // taggedAudience 0 leaves the age flag alone; 1 marks the user as age restricted and any
        // other nonzero value clears the flag.
        if (settings.taggedAudience != 0)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(
                settings.taggedAudience == 1, context
            )
        // Same rule as AL_ccpa, applied to the Audience Network limited data use option.
        getMetaData("FB_ccpa")?.let {
            applyFacebookDataProcessing(it != "0")
        } ?: run {
            val ccpaStatus = settings.ccpaStatus
            if (ccpaStatus != 0)
                applyFacebookDataProcessing(ccpaStatus != 2)
        }
        // The privacy flags above are applied before the SDK instance is created from these
        // settings.
        val sdkSettings = AppLovinSdkSettings(context)
        sdkSettings.setMuted(settings.mutedAdSounds)
        sdkSettings.setVerboseLogging(settings.debugMode)
        if (settings.testDeviceIDs.isNotEmpty()) {
            sdkSettings.setTestDeviceAdvertisingIds(settings.testDeviceIDs.toList())
        }
        sdk = AppLovinSdk.getInstance(appID, sdkSettings, context)
        // Metadata AL_max "1" selects the max provider even when no bidding unit exists.
        if (biddingUsed || getMetaData("AL_max") == "1")
            sdk.setMediationProvider("max")
        if (userID.isNotEmpty())
            sdk.setUserIdentifier(userID)
        // The SDK answers in onSdkInitialized, which always reports success and ignores the
        // configuration.
        sdk.initializeSdk(this)
    }

    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration?) {
        onInitialized(true, "")
    }

    // Sets the Audience Network data processing options by reflection, if that SDK is present
    private fun applyFacebookDataProcessing(ccpaEnabled: Boolean) {
        try {
            val internalSettings = Class.forName(
                "com.facebook.ads.internal.settings.AdInternalSettings"
            )
            val processingOptionsMethod = internalSettings.getMethod(
                "setDataProcessingOptions", Array<String>::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
            )
            if (ccpaEnabled) {
                // "LDU" with country 0 and state 0 turns on limited data use; an empty array turns
                // it off.
                processingOptionsMethod.invoke(null, arrayOf("LDU"), 0, 0)
            } else {
                processingOptionsMethod.invoke(null, arrayOf<String>(), 0, 0)
            }
        } catch (ignore: Throwable) {
        }
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        warning(message.toString())
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        // Both setters reach the existing SDK instance, so they throw if called before initMain
        // has assigned sdk.
        sdk.settings.setVerboseLogging(enabled)
    }

    override fun onMuteAdSoundsChanged(mutedAdSounds: Boolean) {
        sdk.settings.setMuted(mutedAdSounds)
    }

    override fun initBidding(
        unitType: Int,
        info: MediationInfo,
        size: AdSize?
    ): BiddingUnit? {
        if (info.isDemo) return null
        // Unit type 1 is banner, 2 interstitial and 4 rewarded; any other type, or an empty unit
        // id, yields no bidding unit. The medium rectangle lookup passes empty strings where the
        // others pass a placeholder id.
        val slotID: String = when (unitType) {
            1 -> {
                if (size == AdSize.MEDIUM_RECTANGLE)
                    info.getString("banner_rtbMREC", "", "")
                else
                    info.getString("banner_rtb", "YOUR_BANNER_BIDDING_UNIT_ID", "")
            }
            2 -> info.getString("inter_rtb", "YOUR_INTERSTITIAL_BIDDING_UNIT_ID", "")
            4 -> info.getString("reward_rtb", "YOUR_REWARDED_BIDDING_UNIT_ID", "")
            else -> return null
        }
        if (slotID.isEmpty()) return null
        biddingUsed = true
        return AppLovinBidUnit(unitType, info, slotID, this)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val slotID = info.getString("inter_zoneID", "YOUR_INTERSTITIAL_ZONE_ID", "")
        return AppLovinInterstitialAgent(slotID, sdk)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val slotID = info.getString("reward_zoneID", "YOUR_REWARDED_ZONE_ID", "")
        return IncentivizedAgent(slotID, sdk)
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        if (size == AdSize.MEDIUM_RECTANGLE) {
            // Medium rectangle banners are not offered through zones and throw
            // NotImplementedError.
            throw NotImplementedError()
        }
        // An empty zone makes the banner agent load by size instead of by zone id.
        val slotID = info.getString("banner_zoneID", "", null)
        return AppLovinBannerAgent(slotID, sdk)
    }
}
