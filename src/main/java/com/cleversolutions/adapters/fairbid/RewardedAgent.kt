/*
 * Loads and shows a FairBid rewarded ad for one placement, names its network FairBid, and hands
 * load results to the owning FairBidBiddingUnit. requestAd installs this object as the rewarded
 * listener before requesting, so availability callbacks reach checkImpressionData, which forwards
 * impression data or, when it is null, reruns itself once through run after a delay before failing
 * the load. Playback callbacks map to MediationAgent events, and completion is reported only when
 * FairBid marks the video completed.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.rewarded.RewardedListener

class RewardedAgent(
    private val placementId: String,
    private val bidding: FairBidBiddingUnit
) : MediationAgent(), RewardedListener, Runnable {

    init { network = "FairBid" }

    private fun checkImpressionData(retry: Boolean) {
        val impressionData = Rewarded.getImpressionData(placementId)
        if (impressionData != null) bidding.onImpressionData(this, impressionData)
        else if (retry) {
            warning("Loaded but Impression Data is null")
            CASHandler.main(1000, this)
        } else {
            bidding.onLoadFailed(this, "Loaded but Impression Data is null")
        }
    }

    /**
     * Runs as the delayed recheck with retry false; a throw here fails the load through
     * onAdFailedToLoad without going through the bidding unit.
     */
    override fun run() {
        try {
            checkImpressionData(false)
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && Rewarded.isAvailable(placementId)
    }

    override fun getVersionInfo() = "3.19.0"

    override fun onRequestStart(placement: String) {}

    override fun onAvailable(placement: String) {
        checkImpressionData(true)
    }

    override fun onUnavailable(placement: String) {
        bidding.onLoadFailed(this, "No Fill")
    }

    override fun onShow(placement: String, impressionData: ImpressionData) {
        onAdShown()
    }

    override fun onShowFailure(placement: String, impressionData: ImpressionData) {
        showFailed("Internal")
    }

    override fun onClick(placement: String) {
        onAdClicked()
    }

    override fun onCompletion(placement: String, completed: Boolean) {
        // An unfinished view reports no completion; closing still arrives separately through
        // onHide.
        if (completed) onAdCompleted()
    }

    override fun onHide(placement: String) {
        onAdClosed()
    }

    override fun requestAd() {
        Rewarded.setRewardedListener(this)
        Rewarded.request(placementId)
    }

    override fun showAd() {
        Rewarded.show(placementId, findActivity())
    }
}
