/*
 * Loads and shows Audience Network rewarded videos. The request flow matches the interstitial
 * agent: the video is created for the current activity on the main thread and loaded, with a bid
 * if one was given. The impression callback counts as shown and video completion counts as
 * completed. Closing or failing destroys the instance on the main thread.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

internal class FacebookRewardedAgent(private val placement: String, private val bid: String?)
    : MediationAgent(), RewardedVideoAdListener {

    private var rewardedVideoAd: RewardedVideoAd? = null

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedVideoAd) target.destroy()
    }

    override fun getVersionInfo(): String = "6.7.0"

    override fun isAdCached(): Boolean {
        // Being cached also requires a live RewardedVideoAd instance.
        return super.isAdCached() && rewardedVideoAd != null
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        val rewardedVideoAd = rewardedVideoAd
        // Requires an instance that exists, has loaded and has not been invalidated by the SDK.
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded && !rewardedVideoAd.isAdInvalidated
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val rewardedVideoAd: RewardedVideoAd = RewardedVideoAd(
            findActivity(), placement
        )
        this.rewardedVideoAd = rewardedVideoAd
        val loadAdConfig = rewardedVideoAd.buildLoadAdConfig().withAdListener(this)
        bid?.let {
            loadAdConfig.withBid(it)
            warning("Request with bid: $bid")
        }
        rewardedVideoAd.loadAd(loadAdConfig.build())
    }

    override fun showAd() {
        // Assumes a loaded ad. After an error, dispose or close the field is null, and this call
        // throws.
        rewardedVideoAd!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
    }

    override fun onRewardedVideoClosed() {
        // Cleared before onAdClosed, so a later request starts from a new instance.
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        onAdClosed()
    }

    /**
     * Shown is reported when the SDK logs the impression.
     */
    override fun onLoggingImpression(ad: Ad?) = onAdShown()

    override fun onError(ad: Ad?, error: AdError?) {
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        if (error == null)
            onAdFailedToLoad("Error is NULL")
        else
            onAdFailedToLoad(error.errorMessage + " Code " + error.errorCode, 180f)
    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    override fun onRewardedVideoCompleted() {
        // Fires when the video plays to its end, which is separate from the close event.
        onAdCompleted()
    }
}
