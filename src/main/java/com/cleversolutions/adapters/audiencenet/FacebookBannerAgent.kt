/*
 * Shows Audience Network banners. requestAd moves the work to the main thread, where
 * onRequestMainThread builds an AdView inside a FrameLayout and loads it. SDK listener callbacks
 * then forward load, error and click events. getView hands out the container, and dispose or an
 * error clears it together with the AdView.
 */
package com.cleversolutions.adapters.audiencenet

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

internal class FacebookBannerAgent(private val placement: String, private val bid: String?)
    : MediationBannerAgent(), AdListener {

    private var adView: AdView? = null
    /**
     * Wraps the AdView, so the returned view keeps the width set below while its height wraps the
     * ad.
     */
    var container: FrameLayout? = null

    override fun getView(): View? = container

    override fun getVersionInfo(): String = "6.7.0"

    override fun isAdReady(): Boolean {
        // A null adView is not equal to false. The banner is therefore ready only while an
        // instance exists and is not invalidated.
        return super.isAdReady() && adView?.isAdInvalidated == false
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
        container = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdView) target.destroy()
    }

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Size indexes 0, 1 and 2 map to heights 50, 90 and 250. Any other index is reported as a
        // wrong size before any view is created.
        val size = when(loadedSizeIndex) {
            0 -> AdSize.BANNER_HEIGHT_50
            1 -> AdSize.BANNER_HEIGHT_90
            2 -> AdSize.RECTANGLE_HEIGHT_250
            else -> return onAdWrongSize()
        }
        val context = context
        val adView = AdView(context, placement, size)
        val adContainer = FrameLayout(context)
        adView.layoutParams = FrameLayout.LayoutParams(this.size.widthPixels(context), ViewGroup.LayoutParams.WRAP_CONTENT)
        adContainer.addView(adView)
        adView.visibility = View.VISIBLE
        if (adView.visibility != View.VISIBLE) {
            // Fail when the view cannot be made visible
            throw Error("Ad blocked by OS")
        }
        val loadAdConfig = adView.buildLoadAdConfig().withAdListener(this)
        bid?.let {
            loadAdConfig.withBid(it)
            warning("Request with bid: $bid")
        }
        // Both fields are set before loadAd, so a callback that arrives during loading can see and
        // destroy this instance.
        this.adView = adView
        this.container = adContainer
        adView.loadAd(loadAdConfig.build())
    }

    override fun onLoggingImpression(ad: Ad?) {}

    override fun onError(ad: Ad?, e: AdError?) {
        // Destroys the failed view on the main thread and drops both references, so isAdReady
        // returns false and getView returns null.
        destroyMainThread(adView)
        adView = null
        container = null
        if (e == null)
            onAdFailedToLoad("Error is NULL")
        else
            onAdFailedToLoad(e.errorMessage + " Code " + e.errorCode, 180f)
    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }
}
