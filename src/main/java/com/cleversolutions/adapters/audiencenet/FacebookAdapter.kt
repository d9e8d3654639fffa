/*
 * Connects the Audience Network SDK to the mediation framework. prepareSettings fills appID,
 * platformId and the zones set from the settings. initMain then applies the privacy flags and
 * starts the SDK with those zones, and the SDK reports back through onInitialized(result). The
 * init methods build one agent per format from its placement id. initBidding builds a
 * FacebookBiddingUnit that later creates the same agents with a bid. Type codes here are 1 for
 * banner, 2 for interstitial and 4 for rewarded.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import org.json.JSONObject

class FacebookAdapter : MediationAdapter("Facebook")
    , AudienceNetworkAds.InitListener {

    private var platformId = "YOUR_PLATFORM_ID"
    /**
     * Placement ids collected by prepareSettings. Because this is a set, an id repeated under
     * several keys is kept once. An empty set fails both getVerifyError and initMain.
     */
    private val zones = HashSet<String>()

    override fun getVersionAndVerify(): String =
        getConstValue("com.facebook.ads.BuildConfig", "VERSION_NAME")

    override fun getRequiredVersion(): String = "6.7.0"

    override fun getVerifyError(): String =
        if (zones.isEmpty()) "Have no zones" else ""

    override fun initBanner(info: MediationInfo)
            : MediationBannerAgent {
        // Waterfall load: the bid is null, so the agent loads the placement without markup.
        return FacebookBannerAgent(info.getString(
            "banner_PlacementID",
            "YOUR_PLACEMENT_ID", null
        ), null)
    }

    override fun initInterstitial(info: MediationInfo)
            : MediationAgent {
        return FacebookInterstitialAgent(info.getString(
            "inter_PlacementID",
            "YOUR_PLACEMENT_ID", null
        ), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return FacebookRewardedAgent(
            info.getString(
                "reward_PlacementID",
                "YOUR_PLACEMENT_ID", null
            ), null
        )
    }

    /**
     * Returns null, so this format gets no bidding, in demo mode, when either id is empty, for a
     * type other than 1, 2 or 4, or when the rtb key resolves to an empty string.
     */
    override fun initBidding(type: Int, info: MediationInfo
                             , size: AdSize?): BiddingUnit? {
        if (info.isDemo)
            return null
        if (appID.isEmpty() || platformId.isEmpty())
            return null

        val zoneId = when (type) {
            2 -> {
                info.getString("inter_rtb", "YOUR_INTER_RTB_PLACEMENT_ID", "")
            }
            4 -> {
                info.getString("reward_rtb", "YOUR_REWARD_RTB_PLACEMENT_ID", "")
            }
            1 -> {
                info.getString("banner_rtb", "YOUR_BANNER_RTB_PLACEMENT_ID", "")
            }
            else -> return null
        }
        if (zoneId.isEmpty())
            return null

        return FacebookBiddingUnit(type, info, appID, platformId, zoneId, size)
    }

    private fun addZone(json: JSONObject, key: String) {
        // Missing or empty keys are skipped, so only non-empty ids reach the SDK init call.
        val zone = json.optString(key, "")
        if (zone.isNotEmpty()) {
            zones.add(zone)
        }
    }

    /**
     * Must run before initMain, which reads zones. The demo branch returns before any settings are
     * read. Otherwise, ids that are already set are kept and only empty ones are filled.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (info.isDemo) {
            appID = "YOUR_DEMO_APP_ID"
            platformId = appID
            zones += "YOUR_PLACEMENT_ID"
            return
        }
        val settings = info.readSettings()
        if (appID.isEmpty()) appID = settings.optString("appId")
        if (platformId.isEmpty()) platformId = settings.optString("platformId")
        addZone(settings, "banner_rtb")
        addZone(settings, "inter_rtb")
        addZone(settings, "reward_rtb")
        addZone(settings, "banner_PlacementID")
        addZone(settings, "inter_PlacementID")
        addZone(settings, "reward_PlacementID")
    }

    override fun initMain() {
        if (zones.isEmpty()) {
            return onInitialized(false, "Have no zones")
        }
        val context = contextService.context
        // ccpaStatus 0 leaves the data processing options untouched. A value of 1 sets LDU with
        // country and state 0. Any other value sets an empty option list.
        when (settings.ccpaStatus) {
            0 -> {}
            1 -> {
                AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
            }
            else -> AdSettings.setDataProcessingOptions(emptyArray())
        }
        if (settings.taggedAudience == 1) {
            AdSettings.setMixedAudience(true)
        }
        // If the SDK was already started, success is reported at once and it is not initialized
        // again.
        val isInit = AudienceNetworkAds.isInitialized(context)
        if (isInit) {
            onInitialized(true, "")
        } else {
            AudienceNetworkAds.buildInitSettings(context)
                .withPlacementIds(zones.toList())
                .withInitListener(this)
                .initialize()
        }
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        // A null result, or a failure without a message, is reported as Internal error.
        if (result != null && result.isSuccess)
            onInitialized(true, "")
        else
            onInitialized(false, result?.message ?: "Internal error")
    }
}
