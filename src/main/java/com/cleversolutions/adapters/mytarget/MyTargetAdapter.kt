/*
 * Connects the mediation framework to the myTarget SDK. It reads per-app settings outside demo
 * mode, then initMain passes debug and privacy flags to the SDK before initSdk and fetches a
 * bidder token afterwards. The init methods pick a slot id for each format and build the matching
 * agent, or a bidding unit when a positive real-time slot is configured. Agents built here get a
 * null bidding unit, so they always use a plain load.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

class MyTargetAdapter : MediationAdapter("myTarget") {

    /**
     * Starts at the built-in default and is replaced only by an sspId entry in non-demo settings.
     */
    var sspId = 129
        private set
    /**
     * Stays empty until initMain has initialized the SDK.
     */
    var bidderToken = ""
        private set

    init {
        MyTargetManager() // Created for its side effect only
    }


    override fun getRequiredVersion() = "5.14.1"

    override fun getVersionAndVerify() =
            getConstValue("com.my.target.common.MyTargetVersion", "VERSION")

    override fun prepareSettings(info: MediationInfo) {
        // In demo mode nothing is read, so sspId and appID keep their current values.
        if (!info.isDemo) {
            val data = info.readSettings()
            sspId = data.optInt("sspId", sspId)
            appID = data.optString("appId", appID)
        }
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        MyTargetManager.setDebugMode(debugMode)
    }

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)

        // CCPA
        getMetaData("MT_ccpa")?.let {
            // Metadata wins when present: "0" passes true and any other string passes false. The
            // settings fallback runs only when the metadata is null.
            MyTargetPrivacy.setCcpaUserConsent(it == "0")
        } ?: settings.ccpaStatus.takeIf { it != 0 }?.let {
            // A ccpaStatus of 0 makes no call at all; 2 passes true and any other nonzero value
            // passes false.
            MyTargetPrivacy.setCcpaUserConsent(it == 2)
        }

        // GDPR
        getMetaData("MT_gdpr")?.let {
            // Only the exact string "1" counts as consent.
            MyTargetPrivacy.setUserConsent(it == "1")
        } ?: settings.userConsent.takeIf { it != 0 }?.let {
            // A userConsent of 0 leaves the SDK untouched; 1 grants and any other nonzero value
            // denies.
            MyTargetPrivacy.setUserConsent(it == 1)
        }

        // COPPA
        settings.taggedAudience.takeIf { it != 0 }?.let {
            // A value of 0 skips the call, so the SDK keeps its own default.
            MyTargetPrivacy.setUserAgeRestricted(it == 1)
        }

        contextService.context.let { context ->
            MyTargetManager.initSdk(context)
            // The token is read only after initSdk, in the same context.
            bidderToken = MyTargetManager.getBidderToken(context)
        }
        // Initialization is reported as successful unconditionally.
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Height picks the key: 250 reads banner_MrecID, 90 reads banner_LeadID, and 50 gives 0.
        var slotId = when {
            size.height > 249 -> info.getInt("banner_MrecID", 64525, 0)
            size.height > 89 -> info.getInt("banner_LeadID", 81624, 0)
            else -> 0
        }
        // A 0 from either branch (a small banner or a configured 0) falls back to banner_SlotID.
        if (slotId == 0) slotId = info.getInt("banner_SlotID", 7250, null)
        return MyTargetBannerAgent(slotId, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return MyTargetInterstitialAgent(info.getInt("inter_SlotID", 10138, null), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return MyTargetRewardedAgent(info.getInt("reward_SlotID", 45101, null), null)
    }

    override fun initBidding(adType: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (info.isDemo) return null
        val data = info.readSettings()
        // Format codes are 1 banner, 2 interstitial and 4 rewarded. For banners, a null size
        // counts as height 0: 250 maps to MREC, 100 to LEAD, 50 to the plain key, and 40 to 0.
        val slotId = when (adType) {
            // banner
            1 -> when {
                size?.height ?: 0 > 249 -> data.optInt("banner_rtbMREC")
                size?.height ?: 0 > 89 -> data.optInt("banner_rtbLEAD")
                size?.height ?: 0 > 49 -> data.optInt("banner_rtb")
                else -> 0
            }
            // interstitial
            2 -> data.optInt("inter_rtb")
            // rewarded
            4 -> data.optInt("reward_rtb")
            else -> 0
        }
        // A missing or non-positive real-time slot means this format has no bidding.
        if (slotId < 1) return null
        // An empty appID is filled from the value under the first settings key, read as an int and
        // turned into text.
        if (appID.isEmpty()) appID = data.optInt(data.keys().next()).toString()
        return MyTargetBiddingUnit(adType, info, slotId, size, this)
    }
}
