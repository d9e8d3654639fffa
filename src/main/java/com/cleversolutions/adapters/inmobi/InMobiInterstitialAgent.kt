/*
 * Loads and shows InMobi interstitials for both interstitial and rewarded placements. A request
 * reuses the current InMobiInterstitial or creates one for the activity. It then loads the ad
 * directly or, with a bidding unit, loads what preloadForBidding fetched through the preload
 * manager. The inner listener maps InMobi load, show, click, dismiss and reward callbacks to agent
 * events and passes fetch results to the bidding unit.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import java.util.HashMap

/**
 * This class will handle logic for InMobi Interstitial
 */
class InMobiInterstitialAgent(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) : MediationAgent(), InMobiBiddingUnit.BiddingAgent {

    private val listener = InterstitialEventListener(bidding)
    /**
     * Set by createInterstitial and cleared by disposeAd; caching, readiness and showing all
     * depend on it.
     */
    private var interstitial: InMobiInterstitial? = null

    @MainThread
    fun createInterstitial(activity: Activity): InMobiInterstitial {
        return InMobiInterstitial(activity, placementId, listener).apply {
            interstitial = this

            // Add Info about Tagged Audience
            val taggedAudience = adSettings.taggedAudience
            if (taggedAudience != 0) {
                val map = HashMap<String, String>()
                // taggedAudience 1 sends coppa "1", any other nonzero value sends "0", and 0 sends
                // no extras.
                map["coppa"] = if (taggedAudience == 1) "1" else "0"
                setExtras(map)
            }
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    override fun getVersionInfo(): String {
        return InMobiSdk.getVersion()
    }

    override fun isAdCached(): Boolean {
        // The ad counts as cached only when the base state says so and an interstitial object
        // exists.
        return super.isAdCached() && interstitial != null
    }

    override fun isAdReady(): Boolean {
        if (super.isAdReady()) {
            val inter = interstitial
            // Ready requires both the base check and the SDK's own isReady, so an ad InMobi cannot
            // show is reported as not ready.
            if (inter != null && inter.isReady) {
                return true
            }
        }
        return false
    }

    override fun isShowWithoutNetwork(): Boolean {
        return false
    }

    override fun onRequestMainThread() {
        val inter = interstitial ?: createInterstitial(findActivity())

        if (listener.bidding != null) inter.preloadManager.load()
        else inter.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Expects a prior successful load; with no interstitial, the !! throws.
        interstitial!!.show()
    }

    override fun preloadForBidding(context: Context, bidding: InMobiBiddingUnit) {
        // The given context is used when it is an Activity; otherwise the agent falls back to
        // findActivity.
        val inter = interstitial ?: createInterstitial(context as? Activity
            ?: findActivity())
        inter.preloadManager.preload()
    }

    private inner class InterstitialEventListener(val bidding: InMobiBiddingUnit?) :
        InterstitialAdEventListener() {

        override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            onAdLoaded()
        }

        override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
            onAdClosed()
        }

        override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
            // Display failures are reported with a fixed reason text.
            showFailed("Internal")
        }

        override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            onAdShown()
        }

        override fun onAdFetchFailed(inMobiInterstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
            bidding?.handleBidFailure(this@InMobiInterstitialAgent, status)
        }

        override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, rewards: MutableMap<Any, Any>) {
            // A reward unlock marks the ad as completed, which is how rewarded placements report
            // the reward.
            onAdCompleted()
        }

        override fun onAdLoadFailed(
            inMobiInterstitial: InMobiInterstitial,
            inMobiAdRequestStatus: InMobiAdRequestStatus
        ) {
            InMobiErrorHandler.handleRequestFailure(this@InMobiInterstitialAgent, inMobiAdRequestStatus)
        }

        override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            bidding?.handleBidLoaded(this@InMobiInterstitialAgent, adMetaInfo)
        }

        override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, params: MutableMap<Any, Any>) {
            this@InMobiInterstitialAgent.onAdClicked()
        }
    }
}
