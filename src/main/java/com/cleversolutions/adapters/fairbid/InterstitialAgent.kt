/*
 * Loads and shows a FairBid interstitial for one placement and reports results to the owning
 * FairBidBiddingUnit. requestAd registers this object as the interstitial listener and then
 * requests the placement; onAvailable reads the placement's impression data and, if it is still
 * null, waits for one delayed recheck before reporting a load failure. Show, click and hide
 * callbacks are forwarded to the matching MediationAgent events.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener

class InterstitialAgent(
    private val placementId: String,
    private val bidding: FairBidBiddingUnit
) : MediationAgent(), InterstitialListener, () -> Unit {

    /**
     * With retry true, a null result schedules invoke through CASHandler.main with 1000, and
     * invoke rechecks with retry false, so each availability callback gets at most one retry.
     */
    private fun checkImpressionData(retry: Boolean) {
        val impressionData = Interstitial.getImpressionData(placementId)
        if (impressionData != null) bidding.onImpressionData(this, impressionData)
        else if (retry) {
            warning("Loaded but Impression Data is null")
            CASHandler.main(1000, FunctionRunnable(this))
        } else {
            bidding.onLoadFailed(this, "Loaded but Impression Data is null")
        }
    }

    /**
     * An exception from the recheck is reported through onAdFailedToLoad directly, not through the
     * bidding unit.
     */
    fun verifyLoaded() {
        try {
            checkImpressionData(false)
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    override fun invoke() {
        verifyLoaded()
    }

    override fun isAdReady(): Boolean {
        // Also requires FairBid to still report the placement as available.
        return super.isAdReady() && Interstitial.isAvailable(placementId)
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

    override fun onHide(placement: String) {
        onAdClosed()
    }

    override fun requestAd() {
        Interstitial.setInterstitialListener(this)
        Interstitial.request(placementId)
    }

    override fun showAd() {
        Interstitial.show(placementId, findActivity())
    }
}
