/*
 * Serves one myTarget banner slot. On a request it builds a MyTargetView sized from the requested
 * height. When the bidding unit holds markup it loads from that bid, and otherwise it does a plain
 * load. View callbacks become the framework's loaded, failed and clicked events. Views are
 * released through destroyMainThread, which ends in destroy() inside onDestroyMainThread, both on
 * dispose and on a failed load.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView

internal class MyTargetBannerAgent(private val slotId: Int, private val bidding: MyTargetBiddingUnit?)
    : MediationBannerAgent(), MyTargetView.MyTargetViewListener {

    /**
     * Holds the latest view; null before a request succeeds in sizing it and after dispose or
     * no-fill.
     */
    var adView: MyTargetView? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MyTargetView) {
            target.destroy()
        }
    }

    override fun getView() = adView

    override fun requestAd() {
        // An ad that is already ready is reported again without a new load.
        if (isAdReady) {
            onAdLoaded()
        } else {
            requestMainThread()
            super.requestAd()
        }
    }

    override fun resume() {
        super.resume()
        // Win billing fires on every resume, not once; without a bidding unit nothing happens.
        bidding?.fireWinBilling()
    }

    override fun getVersionInfo() = "5.14.1"

    override fun onRequestMainThread() {
        val context = contextService.context
        try {
            // A failure destroying the old view is only logged, so a fresh view is still built.
            adView?.destroy()
        } catch (ex: Throwable) {
            warning("Destroy view: $ex")
        }
        val adSize: MyTargetView.AdSize
        val height = size.height
        // Thresholds: height 250 gives 300x250, 90 gives 728x90 and 50 gives 320x50. Height 40
        // reports a wrong size and creates no view.
        if (height > 249) {
            adSize = MyTargetView.AdSize.ADSIZE_300x250
        } else if (height > 89) {
            adSize = MyTargetView.AdSize.ADSIZE_728x90
        } else if (height > 49) {
            adSize = MyTargetView.AdSize.ADSIZE_320x50
        } else {
            onAdWrongSize()
            return
        }

        val adView = MyTargetView(context)
        adView.slotId = slotId
        adView.adSize = adSize
        adView.setRefreshAd(false)
        adView.setMediationEnabled(false)

        adView.listener = this
        adView.layoutParams = createLayoutParams()
        adView.customParams.apply {
            val options = CAS.getTargetingOptions()
            age = options.age
            // Genders 1 and 2 pass through unchanged; any other value becomes -1.
            gender = when (options.gender) {
                1 -> 1
                2 -> 2
                else -> -1
            }
        }
        // Stored before loading, so getView and the failure path see this view.
        this.adView = adView

        val bid = bidding?.adMarkup
        if (bid != null) {
            log("Load with bid: $bid")
            adView.loadFromBid(bid)
        } else {
            adView.load()
        }
    }

    override fun onShow(view: MyTargetView) {}

    override fun onLoad(view: MyTargetView) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, view: MyTargetView) {
        // The failed view is destroyed and cleared before reporting the failure, so getView
        // returns null.
        destroyMainThread(adView)
        adView = null
        onAdFailedToLoad(reason)
    }

    override fun onClick(view: MyTargetView) {
        onAdClicked()
    }
}
