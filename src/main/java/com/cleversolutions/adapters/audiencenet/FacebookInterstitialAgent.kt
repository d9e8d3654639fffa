/*
 * Loads and shows Audience Network interstitials. requestAd moves to the main thread, where
 * onRequestMainThread creates an InterstitialAd for the current activity and loads it, with a bid
 * if one was given. Listener callbacks map SDK events onto the agent's load, show, click and close
 * calls. Errors and dismissal destroy the instance.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

internal class FacebookInterstitialAgent(private val placement: String, private val bid: String?)
    : MediationAgent(), InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InterstitialAd) target.destroy()
    }

    override fun getVersionInfo(): String = "6.7.0"

    override fun isAdReady(): Boolean {
        return super.isAdReady() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        val interstitialAd = interstitialAd
        // Ready means an instance exists, has loaded and has not been invalidated by the SDK.
        return interstitialAd != null && interstitialAd.isAdLoaded && !interstitialAd.isAdInvalidated
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val interstitialAd: InterstitialAd = InterstitialAd(
            findActivity(), placement
        )
        // Stored before loadAd, so a failure callback during loading can destroy this instance.
        this.interstitialAd = interstitialAd
        val loadAdConfig = interstitialAd.buildLoadAdConfig().withAdListener(this)
        bid?.let {
            loadAdConfig.withBid(it)
            warning("Request with bid: $bid")
        }
        interstitialAd.loadAd(loadAdConfig.build())
    }

    override fun showAd() {
        // Assumes a loaded ad. After an error, dispose or dismiss the field is null, and this call
        // throws.
        interstitialAd!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun onLoggingImpression(ad: Ad?) {}

    override fun onError(ad: Ad?, e: AdError?) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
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

    override fun onInterstitialDisplayed(ad: Ad?) {
        onAdShown()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        // Destroyed before onAdClosed, so the next request creates a fresh instance.
        destroyMainThread(interstitialAd)
        interstitialAd = null
        onAdClosed()
    }
}
