/*
 * Loads and shows an AppLovin MAX rewarded ad for the unit's id, forwarding load, display, click
 * and close events to the base agent and load results to the AppLovinBidUnit. A reward from the
 * SDK is reported as completion, and the video start and completion callbacks do nothing. With no
 * disposeAd override, rewardedAd keeps its reference after disposal.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class RewardedAgent(private val unit: AppLovinBidUnit) : MediationAgent(),
    MaxRewardedAdListener {

    /**
     * Returns the version of the SDK.
     */
    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    private var rewardedAd: MaxRewardedAd? = null

    override fun isAdCached(): Boolean {
        // Requires both the base cache state and the SDK's isReady, and is false before the first
        // requestAd because rewardedAd is null.
        return super.isAdCached() && rewardedAd?.isReady == true
    }

    override fun requestAd() {
        // The instance comes from getInstance rather than a constructor, and this agent is set as
        // its listener on every request.
        val ad = MaxRewardedAd.getInstance(unit.unitId, unit.sdk, findActivity())
        ad.setListener(this)
        rewardedAd = ad
        ad.loadAd()
    }

    override fun showAd() {
        // Present the ad on the current activity
        MaxRewardedAd.updateActivity(findActivity())
        // Throws if showAd runs before requestAd has assigned rewardedAd.
        rewardedAd!!.showAd()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        onAdLoaded()
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(unitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleLoadError(this, unitId, error)
    }

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        showFailed("${error?.code} : ${error?.message}")
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        onAdShown()
    }

    override fun onAdHidden(ad: MaxAd?) {
        onAdClosed()
    }

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        // Completion is tied to the reward callback, not to onRewardedVideoCompleted, which is
        // left empty.
        onAdCompleted()
    }

    override fun onRewardedVideoStarted(ad: MaxAd?) {
    }

    override fun onRewardedVideoCompleted(ad: MaxAd?) {
    }
}
