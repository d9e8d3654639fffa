/*
 * Connects the Vungle SDK to the mediation framework by choosing placement IDs for banner, MREC,
 * interstitial and rewarded slots and building the matching agent for each. prepareSettings fills
 * appID, publisherId and endPointId, either with demo values or from the read settings, and
 * initBidding reuses them to build a VungleBiddingUnit. If initBidding has set hybridWrapper
 * before initMain runs, wrapper info is registered before Vungle.init. The adapter is also its own
 * InitCallback: onSuccess applies CCPA and GDPR choices and then reports initialization, while
 * onError reports failure with the SDK message.
 */
package com.cleversolutions.adapters.vungle

import android.os.Build
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.vungle.warren.InitCallback
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.VungleApiClient
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException

class VungleAdapter : MediationAdapter("Vungle"), InitCallback {

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Medium rectangle sizes read the banner_MREC key and every other size reads
        // banner_PlacementID.
        val placementId = if (size == AdSize.MEDIUM_RECTANGLE) info.getString(
            "banner_MREC",
            "FIRSTMREC-8912140",
            null
        ) else info.getString("banner_PlacementID", "TESTBANNER-8813708", null)
        // MREC goes to the native-ad agent, which loads through Vungle.loadAd with VUNGLE_MREC,
        // and other sizes go to the Banners API agent. No ad markup is passed on this path.
        return if (size == AdSize.MEDIUM_RECTANGLE) VungleNativeBannerAgent(placementId, null)
        else VungleBannerAgent(placementId, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitial and rewarded share VungleFullscreenAgent and differ only in the settings
        // key they read.
        val placementId = info.getString("inter_PlacementID", "INTERSECOND-0096367", null)
        return VungleFullscreenAgent(placementId, null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val placementId = info.getString("reward_PlacementID", "REWARDEDFIRST-0141133", null)
        return VungleFullscreenAgent(placementId, null)
    }

    // Load settings
    override fun prepareSettings(info: MediationInfo) {
        // Demo mode forces a placeholder app ID and the test endpoint and never reads settings.
        // Otherwise settings are read only while appID or publisherId is empty. publisherId starts
        // non-empty, so the read usually depends on appID.
        if (info.isDemo) {
            appID = "YOUR_VUNGLE_APP_ID"
            endPointId = "test"
        } else if (appID.isEmpty() || publisherId.isEmpty()) {
            val map = info.readSettings()
            // Each optString gets the current value as its fallback, so a missing key keeps what
            // is already set.
            appID = map.optString("ApplicationID", appID)
            publisherId = map.optString("PublisherID", publisherId)
            endPointId = map.optString("EndPointID", endPointId)
        }
    }

    /**
     * Set by initBidding once a bidding unit is built, and read by initMain to decide on wrapper
     * info.
     */
    private var hybridWrapper = false
    private var publisherId = "YOUR_VUNGLE_PUBLISHER_ID"
    private var endPointId = "YOUR_VUNGLE_END_POINT_ID"

    // Unit types: 1 - banner, 2 - interstitial, 4 - rewarded
    override fun initBidding(unitType: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Bidding returns null in demo mode, when publisherId is empty, for unit types other than
        // 1, 2 and 4, when no placement key yields an ID, or when appID is empty.
        if (info.isDemo) return null
        if (publisherId.isEmpty()) return null
        var placementId = ""
        val settings = info.readSettings()
        when (unitType) {
            1 -> if (size == AdSize.MEDIUM_RECTANGLE) {
                placementId = settings.optString("banner_rtbMREC")
            } else {
                placementId = settings.optString("banner_rtb")
            }
            2 -> placementId = settings.optString("inter_rtb")
            4 -> placementId = settings.optString("reward_rtb")
            else -> return null
        }
        // The fallback keys add "A" to the primary name. For example, an empty inter_rtb leads to
        // a lookup of inter_rtbA.
        if (placementId.isEmpty()) {
            when (unitType) {
                1 -> placementId =
                    if (size == AdSize.MEDIUM_RECTANGLE) {
                        settings.optString("banner_rtbMRECA")
                    } else {
                        settings.optString("banner_rtbA")
                    }
                2 -> placementId = settings.optString("inter_rtbA")
                4 -> placementId = settings.optString("reward_rtbA")
            }
            if (placementId.isEmpty()) return null
        }
        if (appID.isEmpty()) {
            warning("Bidding: AppId is not configured properly")
            return null
        }
        hybridWrapper = true
        return VungleBiddingUnit(
            unitType, info,
            placementId,
            appID,
            publisherId,
            try {
                // The installed SDK version is preferred, and requiredVersion is sent if reading
                // it throws.
                versionAndVerify
            } catch (e: Throwable) {
                requiredVersion
            },
            endPointId,
            size
        )
    }

    override fun getRequiredVersion(): String =
        "6.10.2"
    /**
     * Reads the VERSION_NAME constant from the SDK's BuildConfig class by name.
     */
    override fun getVersionAndVerify(): String =
        getConstValue("com.vungle.warren.BuildConfig", "VERSION_NAME")

    /**
     * An empty string means no error. An empty appID is checked before the API level 21 minimum.
     */
    override fun getVerifyError(): String {
        if (appID.isEmpty()) return "App Id is empty"
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) "Supported only for API versions 21 and above"
        else ""
    }

    override fun initMain() {
        val builder = VungleSettings.Builder()
        getMetaData("V_aIDOpt")?.let {
            // Any V_aIDOpt value other than "0" opts out of the Android ID, and an absent key
            // leaves the SDK default.
            builder.setAndroidIdOptOut(it != "0")
        }
        // Non-numeric space values are dropped by toLongOrNull, so the SDK defaults stay in place.
        getMetaData("V_adSpace")?.toLongOrNull()?.let { builder.setMinimumSpaceForAd(it) }
        getMetaData("V_initSpace")?.toLongOrNull()?.let { builder.setMinimumSpaceForInit(it) }
        builder.disableBannerRefresh()

        if (hybridWrapper) Plugin.addWrapperInfo(VungleApiClient.WrapperFramework.vunglehbs, "16.0.0")

        Vungle.init(appID, contextService.application, this, builder.build())
    }

    /**
     * Metadata keys take priority over the framework's privacy settings, and each settings value
     * is used only when its metadata key is absent.
     */
    override fun onSuccess() {
        // Users CCPA Status
        getMetaData("V_ccpa")?.let { ccpa ->
            val consent = if (ccpa == "0") Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT
            // V_ccpa "0" maps to opted in, and any other value maps to opted out.
            Vungle.updateCCPAStatus(consent)
        } ?: when (settings.ccpaStatus) {
            // ccpaStatus 1 opts out and 2 opts in, while any other value sends nothing to the SDK.
            1 -> Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT)
            2 -> Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
            else -> Unit
        }

        // Users GDPR Consent
        getMetaData("V_gdpr")?.let { gdpr ->
            val consent = if (gdpr == "1") Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT
            // V_gdpr "1" opts in and any other value opts out, with the consent message version
            // sent as "1.0".
            Vungle.updateConsentStatus(consent, "1.0")
        } ?: when (settings.userConsent) {
            // For userConsent, 1 means opted in and 2 means opted out, which is the reverse of the
            // ccpaStatus numbering.
            2 -> Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0")
            1 -> Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0")
            else -> Unit
        }
        // Initialization is reported only after both consent updates have been sent.
        onInitializeDelayed(1000L)
    }

    override fun onError(vungleError: VungleException?) {
        // A null exception is reported as "Unknown error".
        onInitialized(false, vungleError?.localizedMessage ?: "Unknown error")
    }

    override fun onAutoCacheAdAvailable(placement: String?) {
    }

}
