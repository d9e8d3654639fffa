/*
 * Loads and shows an AppLovin MAX interstitial for the unit's id, reporting load results to both
 * the base agent and the AppLovinBidUnit. Each requestAd creates a new MaxInterstitialAd, and
 * disposeAd destroys it and clears the reference.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class InterstitialAgent(private val unit: AppLovinBidUnit) : MediationAgent(),
    MaxAdListener {

    /**
     * Returns the version of the SDK.
     */
    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    private var interstitialAd: MaxInterstitialAd? = null

    override fun isAdCached(): Boolean {
        // This is false while the ad is null, so after disposeAd nothing counts as cached.
        return super.isAdCached() && interstitialAd?.isReady == true
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitialAd?.run {
            destroy()
            interstitialAd = null
        }
    }

    override fun requestAd() {
        val ad = MaxInterstitialAd(unit.unitId, unit.sdk, findActivity())
        // The listener and the field are set before loadAd, so the load callbacks find
        // interstitialAd already assigned.
        ad.setListener(this)
        interstitialAd = ad
        ad.loadAd()
    }

    override fun showAd() {
        interstitialAd!!.showAd()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        onAdLoaded()
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(unitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleLoadError(this, unitId, error)
    }

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // Display failures go to showFailed, with the code and message joined as "code : message".
        showFailed("${error?.code} : ${error?.message}")
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        onAdShown()
    }

    override fun onAdHidden(ad: MaxAd?) {
        onAdClosed()
    }
}
