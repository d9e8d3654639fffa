/*
 * Serves one myTarget interstitial slot. Each request destroys any previous ad, builds a new
 * InterstitialAd with targeting, and loads it from bid markup when available or plainly otherwise.
 * SDK callbacks map to loaded, failed, shown, clicked and closed events. showAd fires win billing
 * and then shows; it needs a prior request, because the ad object is created only there.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.InterstitialAd

internal class MyTargetInterstitialAgent(private val slotId: Int, private val bidding: MyTargetBiddingUnit?)
    : MediationAgent(), InterstitialAd.InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InterstitialAd) {
            target.destroy()
        }
    }

    /**
     * Cached requires the base state plus an existing ad object.
     */
    override fun isAdCached(): Boolean =
        super.isAdCached() && interstitialAd != null

    /**
     * Ready additionally requires a non-null adSource, which an ad object that has not loaded yet
     * does not have.
     */
    override fun isAdReady(): Boolean =
        super.isAdReady() && interstitialAd?.adSource != null

    override fun requestAd() {
        // Every request builds a new ad, even when one is already ready.
        requestMainThread()
    }

    override fun showAd() {
        // Billing fires on each show call, before the ad is displayed.
        bidding?.fireWinBilling()
        interstitialAd!!.show(findActivity())
    }

    override fun getVersionInfo() = "5.14.1"

    override fun onRequestMainThread() {
        try {
            // A failing destroy is logged and the replacement still proceeds.
            interstitialAd?.destroy()
        } catch (ex: Throwable) {
            warning("On destroy error: $ex")
        }
        val interstitialAd = InterstitialAd(slotId, contextService.context).apply {
            listener = this@MyTargetInterstitialAgent
            setMediationEnabled(false)
            customParams.apply {
                val options = CAS.getTargetingOptions()
                age = options.age
                // Genders 1 and 2 are kept; everything else maps to -1.
                gender = when (options.gender) {
                    1 -> 1
                    2 -> 2
                    else -> -1
                }
            }
        }
        this.interstitialAd = interstitialAd

        // Markup from the bidding unit takes priority over a plain slot load.
        val bid = bidding?.adMarkup
        if (bid != null) {
            log("Load with bid: $bid")
            interstitialAd.loadFromBid(bid)
        } else {
            interstitialAd.load()
        }
    }

    override fun onLoad(ad: InterstitialAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: InterstitialAd) {
        // The failed ad object stays in place until the next request or dispose replaces it.
        onAdFailedToLoad(reason)
    }

    override fun onDisplay(ad: InterstitialAd) {
        onAdShown()
    }

    /**
     * Video completion raises no event here.
     */
    override fun onVideoCompleted(ad: InterstitialAd) {}

    override fun onClick(ad: InterstitialAd) {
        onAdClicked()
    }

    override fun onDismiss(ad: InterstitialAd) {
        onAdClosed()
    }
}
