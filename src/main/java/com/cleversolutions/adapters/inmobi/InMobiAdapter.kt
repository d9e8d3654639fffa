/*
 * Connects the mediation framework to the InMobi SDK. It reads the account ID, applies debug,
 * mute, targeting and consent settings, starts the SDK, and creates agents and bidding units for
 * each ad format. initMain pushes the log level and mute state first, then passes the adapter to
 * CASHandler.main as a () -> Unit. invoke then runs initSdk, and its result reaches onInitialized
 * either from a thrown error or from onInitializationComplete.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject

/**
 * This class will handle initialization, requesting, and showing ads from InMobi.
 */
class InMobiAdapter : MediationAdapter("InMobi")
        , SdkInitializationListener, () -> Unit {

    override fun getRequiredVersion(): String {
        return "9.2.1"
    }

    override fun getVerifyError(): String {
        if (appID.isEmpty()) {
            return "Empty account ID"
        }
        return ""
    }

    override fun getVersionAndVerify(): String {
        return InMobiSdk.getVersion()
    }

    override fun initMain() {
        contextService.context
        onDebugModeChanged(settings.debugMode)
        onMuteAdSoundsChanged(settings.mutedAdSounds)
        // The adapter is its own () -> Unit, so this hands invoke, and with it initSdk, to
        // CASHandler.main after the log level and mute state are already set.
        CASHandler.main(this)
    }

    /**
     * This method will set the app id from the mediation info when none is set yet.
     * @param mediationInfo MediationInfo instance containing required information
     */
    override fun prepareSettings(mediationInfo: MediationInfo) {
        // An appID that is already set is kept; the mediation info value is read only while it is
        // empty.
        if (appID.isEmpty()) {
            appID = mediationInfo.getString(
                "AccountID",
                "YOUR_INMOBI_ACCOUNT_ID",
                ""
            )
        }
    }

    override fun initBanner(mediationInfo: MediationInfo): MediationBannerAgent {
        return InMobiBannerAgent(mediationInfo.getLong(
            "banner_PlacementID",
            1476700515284L,
            null
        ), null)
    }

    override fun initInterstitial(mediationInfo: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(mediationInfo.getLong(
            "inter_PlacementID",
            1474764471193L,
            null
        ), null)
    }

    override fun initRewarded(mediationInfo: MediationInfo): MediationAgent {
        // Rewarded placements also use the interstitial agent; the reward arrives through its
        // onRewardsUnlocked callback.
        return InMobiInterstitialAgent(mediationInfo.getLong(
            "reward_PlacementID",
            1604172258933L,
            null
        ), null)
    }

    override fun initBidding(
        type: Int,
        mediationInfo: MediationInfo,
        size: AdSize?
    ): BiddingUnit? {
        // Type 1 is banner, 2 is interstitial and 4 is rewarded, each with its own rtb key; any
        // other type yields 0.
        val placementId = when (type) {
            1 -> mediationInfo.getLong("banner_rtb", 1476700515284L, 0L)
            2 -> mediationInfo.getLong("inter_rtb", 1474764471193L, 0L)
            4 -> mediationInfo.getLong("reward_rtb", 1604172258933L, 0L)
            else -> 0L
        }
        // A placement of 0, whether from the lookup or from an unknown type, means no bidding unit
        // is made for this format.
        if (placementId == 0L) {
            return null
        }

        return InMobiBiddingUnit(type, mediationInfo, placementId)
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        InMobiSdk.setLogLevel(
            if (debugMode) InMobiSdk.LogLevel.DEBUG
            else InMobiSdk.LogLevel.NONE
        )
    }

    /**
     * Builds the GDPR consent object passed to the InMobi init,
     * or null when the user consent is unknown.
     */
    private fun buildGdprConsent(): JSONObject? {
        // Metadata IM_gdpr takes priority when present: "1" gives true and any other value gives
        // false, without looking at settings. For example, IM_gdpr "0" yields false even when
        // userConsent is 1. Without that metadata, userConsent 1 gives true, 0 makes the whole
        // method return null, and any other value gives false.
        val isConsent =
            getMetaData("IM_gdpr")?.equals("1")
                ?: when (settings.userConsent) {
                    1 -> true
                    0 -> return null
                    else -> false
                }
        return JSONObject().apply {
            put("gdpr_consent_available", isConsent)
            put("gdpr", "1")
            // The IM_iab metadata is added as gdpr_consent only when it exists.
            getMetaData("IM_iab")?.let {
                put("gdpr_consent", it)
            }
        }
    }

    private fun initSdk() {
        // Add user age if has
        try {
            // Targeting is applied before init; a failure here is only logged, so the SDK still
            // starts.
            val options = CAS.getTargetingOptions()
            // An explicit age takes priority. Only when age is 0 and taggedAudience is 1 are the
            // under-18 age group and education level set instead.
            if (options.age != 0) {
                InMobiSdk.setAge(options.age)
            } else if (settings.taggedAudience == 1) {
                InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
                InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
            }
            // Gender 1 maps to male and 2 to female; other values set nothing.
            if (options.gender == 1) {
                InMobiSdk.setGender(InMobiSdk.Gender.MALE)
            } else if (options.gender == 2) {
                InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
            }
            options.location?.let {
                InMobiSdk.setLocation(it)
            }
        } catch (ex: Throwable) {
            warning(ex.toString())
        }

        try {
            InMobiSdk.init(contextService.context, appID, buildGdprConsent(), this)
        } catch (th: Throwable) {
            // A throw from init itself is reported as a failed initialization with the exception
            // text.
            onInitialized(false, th.toString())
        }
    }

    /**
     * This method is called after SDK initialization has finished.
     * @param error instance containing the error message
     */
    override fun onInitializationComplete(error: Error?) {
        // A null error means success; otherwise its localized message, or an empty string, is
        // passed on.
        onInitialized(error == null, error?.localizedMessage ?: "")
    }

    /**
     * Applies the muted ad sounds setting to the InMobi SDK.
     * @param mute true or false denoting if the app is to be muted or not
     */
    override fun onMuteAdSoundsChanged(mute: Boolean) {
        InMobiSdk.setApplicationMuted(mute)
    }

    override fun invoke() {
        initSdk()
    }
}
