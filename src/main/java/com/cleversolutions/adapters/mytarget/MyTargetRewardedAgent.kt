/*
 * Serves one myTarget rewarded slot. The flow matches the interstitial agent: each request
 * rebuilds the RewardedAd with targeting and loads it from bid markup or plainly. Callbacks become
 * loaded, failed, shown, completed, clicked and closed events. showAd fires win billing first, and
 * the reward callback is what marks the view as completed.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd

internal class MyTargetRewardedAgent(private val slotId: Int, private val bidding: MyTargetBiddingUnit?)
    : MediationAgent(), RewardedAd.RewardedAdListener {

    private var rewardedAd: RewardedAd? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedAd) {
            target.destroy()
        }
    }

    /**
     * Cached needs both the base condition and an existing ad object.
     */
    override fun isAdCached(): Boolean =
        super.isAdCached() && rewardedAd != null

    /**
     * A non-null adSource is required as well, so an ad that is still loading is not yet ready.
     */
    override fun isAdReady(): Boolean =
        super.isAdReady() && rewardedAd?.adSource != null

    override fun requestAd() {
        // No ready check: each request discards the old ad and loads anew.
        requestMainThread()
    }

    override fun showAd() {
        bidding?.fireWinBilling()
        // Throws if showAd runs before any request has created the ad.
        rewardedAd!!.show(findActivity())
    }

    override fun getVersionInfo() = "5.14.1"

    override fun onRequestMainThread() {
        try {
            // A destroy failure is only logged, so loading continues.
            rewardedAd?.destroy()
        } catch (ex: Throwable) {
            warning("On destroy error: $ex")
        }
        val rewardedAd = RewardedAd(slotId, contextService.context).apply {
            listener = this@MyTargetRewardedAgent
            setMediationEnabled(false)
            customParams.apply {
                val options = CAS.getTargetingOptions()
                age = options.age
                // Genders 1 and 2 pass through; any other value is sent as -1.
                gender = when (options.gender) {
                    1 -> 1
                    2 -> 2
                    else -> -1
                }
            }
        }
        this.rewardedAd = rewardedAd

        // With markup the ad loads from the bid; without it, a plain load of the slot.
        val bid = bidding?.adMarkup
        if (bid != null) {
            log("Load with bid: $bid")
            rewardedAd.loadFromBid(bid)
        } else {
            rewardedAd.load()
        }
    }

    override fun onLoad(ad: RewardedAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        // The failed ad is kept until the next request or dispose.
        onAdFailedToLoad(reason)
    }

    override fun onDisplay(ad: RewardedAd) {
        onAdShown()
    }

    override fun onReward(reward: Reward, ad: RewardedAd) {
        // The reward contents are ignored; only the completion event is reported.
        onAdCompleted()
    }

    override fun onClick(ad: RewardedAd) {
        onAdClicked()
    }

    override fun onDismiss(ad: RewardedAd) {
        onAdClosed()
    }
}
