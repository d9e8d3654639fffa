/*
 * Loads banner ads from the AppLovin ad service, by zone id or, when there is no zone, by the size
 * index the framework selected. Each received ad is rendered into one reused AppLovinAdView. The
 * view is created on the first received ad, resumed on show and paused on hide. Any load failure
 * or disposal destroys and clears the view, so the next load builds a fresh one.
 */
package com.cleversolutions.adapters.applovin

import android.view.View

import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class AppLovinBannerAgent(
    private val zone: String, private val sdk: AppLovinSdk
) : MediationBannerAgent(), AppLovinAdClickListener, AppLovinAdLoadListener {

    private var adView: AppLovinAdView? = null

    override fun getView(): AppLovinAdView? = adView

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun requestAd() {
        if (zone.isEmpty())
            sdk.adService.loadNextAd(resolveAdSize(), this)
        else
            sdk.adService.loadNextAdForZoneId(zone, this)
        super.requestAd()
    }

    override fun adReceived(ad: AppLovinAd?) {
        if (ad == null) {
            onAdFailedToLoad("Ad lost view")
            return
        }
        try {
            // The view is stored before the visibility check so that the failure path below
            // destroys it.
            val adView = this.adView ?: AppLovinAdView(sdk, resolveAdSize(), context)
                .apply {
                    setAdClickListener(this@AppLovinBannerAgent)
                    layoutParams = createLayoutParams()
                    this@AppLovinBannerAgent.adView = this
                    visibility = View.VISIBLE
                    // Setting VISIBLE and reading it back detects a system that refuses to show
                    // the view; that case fails with a 360 second reload delay.
                    if (visibility != View.VISIBLE) {
                        onAdFailedToLoad("Ad blocked by OS", 360F)
                        return
                    }
                }
            adView.renderAd(ad)
            onAdLoaded()
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    private fun resolveAdSize(): AppLovinAdSize {
        // Size index 0 maps to BANNER and 1 to LEADER; any other index throws, which is caught
        // inside adReceived but propagates out of requestAd.
        return when (getLoadedSizeIndex()) {
            0 -> AppLovinAdSize.BANNER
            1 -> AppLovinAdSize.LEADER
            else -> throw Exception("Wrong size")
        }
    }

    override fun failedToReceiveAd(errorCode: Int) {
        AdErrorMapper.reportLoadError(this, errorCode)
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }

    override fun showAd() {
        super.showAd()
        // Assumes a loaded view; calling it before a successful load throws.
        adView!!.resume()
    }

    override fun hideAd() {
        adView?.pause()
        super.hideAd()
    }

    override fun onAdFailedToLoad(errorMsg: String?, reloadInSeconds: Float) {
        // Destroying the view on every failure means a later adReceived always creates a new view.
        destroyMainThread(adView)
        adView = null
        super.onAdFailedToLoad(errorMsg, reloadInSeconds)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AppLovinAdView) target.destroy()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
    }
}
