/*
 * Connects the MoPub SDK to the CAS mediation layer: it checks the SDK version and settings,
 * chooses an app ID, starts the SDK on the main thread and builds one agent per ad format.
 * initMain reports success at once when the SDK is already running. Otherwise it posts run() to
 * the main thread, where MoPub.initializeSdk later calls back onInitializationFinished. Both paths
 * register this object as the single rewarded listener, which passes each MoPub callback to the
 * agent stored under that ad unit ID. The agents of all three formats use buildKeywords to attach
 * targeting data to their requests.
 */
package com.cleversolutions.adapters.mopub

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubRewardedAds

/**
 * MoPub formats: Banner, MRect, Interstitial, Rewarded
 */
class MoPubAdapter : MediationAdapter("MoPub"), SdkInitializationListener,
    MoPubRewardedAdListener, Runnable {

    companion object {

        /**
         * Builds the keyword string from the CAS targeting options, and always puts a comma
         * between the age slot and the gender slot, even when one of them is absent. For example,
         * age 25 with gender 2 gives "gmext,m_age:25,m_gender:f", and age 0 with gender 1 gives
         * "gmext,,m_gender:m". With no age, no known gender and no location the result is empty,
         * and callers then send only the plain "gmext" keyword.
         */
        @MainThread
        fun buildKeywords(): String {
            val keywords = StringBuilder()
            keywords.append("gmext").append(',')
            val options = CAS.targetingOptions
            // A known location alone is enough to return the string, even though no location text
            // is added to it.
            var hasInfo = options.location != null
            if (options.age > 0) {
                keywords.append("m_age:").append(options.age)
                hasInfo = true
            }
            keywords.append(',')
            when (options.gender) {
                1 -> {
                    keywords.append("m_gender:m")
                    hasInfo = true
                }
                2 -> {
                    keywords.append("m_gender:f")
                    hasInfo = true
                }
            }
            return if (hasInfo) keywords.toString() else ""
        }
    }

    override fun getVersionAndVerify(): String {
        return getConstValue("com.mopub.common.MoPub", "SDK_VERSION")
    }

    override fun getRequiredVersion() = "5.18.0"

    /**
     * The checks run in order, so a children-tagged audience is reported before a missing ID.
     */
    override fun getVerifyError(): String {
        // 1 marks an audience tagged as children
        if (settings.taggedAudience == 1) {
            return "Not allowed to tagged for children apps"
        }
        if (appID.isEmpty()) {
            return "Missing or Invalid MoPub Ad Unit ID"
        }
        return ""
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return if (size == AdSize.MEDIUM_RECTANGLE)
            MoPubBannerAgent(info.getString("banner_mrecId", "252412d5e9364a05ab77d9396346d73d", null))
        else
            MoPubBannerAgent(info.getString("banner_Id", "b195f8dd8ded45fe847ad89ed1d016da", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return MoPubInterstitialAgent(info.getString("inter_Id",
            "24534e1901884e398f1253216226017e", null))
    }

    override fun initMain() {
        if (MoPub.isSdkInitialized()) {
            MoPubRewardedAds.setRewardedAdListener(this)
            onInitialized(true, "")
        } else {
            contextService.activity
            // This adapter is the Runnable, so run() starts the SDK on the main thread.
            CASHandler.main(this)
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val agent = MoPubRewardedAgent(info.getString("reward_Id",
            "920b6145fb1546cf8b5cf2ac34638bb7", null))
        // The map is written on the main thread. A second agent with the same ad unit ID replaces
        // the first, so callbacks for that ID reach only the latest agent.
        CASHandler.main { rewardedAgents[agent.getAdUnitId()] = agent }
        return agent
    }

    private val rewardedAgents = LinkedHashMap<String, MoPubRewardedAgent>()

    override fun onInitializationFinished() {
        MoPubRewardedAds.setRewardedAdListener(this)
        onInitialized(true, "")
    }

    override fun onRewardedAdClicked(adUnitId: String) {
        rewardedAgents[adUnitId]?.onAdClicked()
    }

    override fun onRewardedAdClosed(adUnitId: String) {
        rewardedAgents[adUnitId]?.onAdClosed()
    }

    /**
     * One completion can cover several ad unit IDs, and each one with a registered agent is
     * notified; the reward object is not read.
     */
    override fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
        for (adUnitId in adUnitIds) {
            rewardedAgents[adUnitId]?.onAdCompleted()
        }
    }

    override fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
        rewardedAgents[adUnitId]?.onAdFailedToLoad(errorCode.name)
    }

    override fun onRewardedAdLoadSuccess(adUnitId: String) {
        rewardedAgents[adUnitId]?.onAdLoaded()
    }

    override fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode) {
        rewardedAgents[adUnitId]?.showFailed(errorCode.name)
    }

    override fun onRewardedAdStarted(adUnitId: String) {
        rewardedAgents[adUnitId]?.onAdShown()
    }

    /**
     * Fills appID only when it is empty. Outside demo mode it takes the first non-empty value of
     * inter_Id, banner_Id and reward_Id from the stored settings.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) {
            if (info.isDemo) {
                appID = "b195f8dd8ded45fe847ad89ed1d016da"
            } else {
                val json = info.readSettings()
                appID = json.optString("inter_Id")
                if (appID.isEmpty()) {
                    appID = json.optString("banner_Id")
                    if (appID.isEmpty()) {
                        appID = json.optString("reward_Id")
                    }
                }
            }
        }
    }

    override fun run() {
        try {
            MoPub.initializeSdk(contextService.activity,
                SdkConfiguration.Builder(appID)
                    .withLogLevel(if (settings.debugMode)
                        MoPubLog.LogLevel.DEBUG else MoPubLog.LogLevel.NONE)
                    .build(), this)
        } catch (t: Throwable) {
            onInitialized(false, "$t")
        }
    }
}
