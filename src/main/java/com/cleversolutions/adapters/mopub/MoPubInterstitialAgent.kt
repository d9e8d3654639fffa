/*
 * Wraps a MoPubInterstitial for the CAS interstitial format. Each request destroys the previous
 * object, builds a new one bound to the current activity and loads it. The listener callbacks pass
 * load, show, click and dismiss events to the base agent. An ad counts as cached once the object
 * exists, and as ready only when MoPub reports it ready.
 */
package com.cleversolutions.adapters.mopub

import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

class MoPubInterstitialAgent(
    private val adUnitId: String
) : MediationAgent(), MoPubInterstitial.InterstitialAdListener {

    private var interstitial: MoPubInterstitial? = null

    override fun getVersionInfo() = "5.18.0"

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitial)
        interstitial = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitial != null
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && interstitial?.isReady == true
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MoPubInterstitial)
            target.destroy()
    }

    override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
        onAdClicked()
    }

    override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
        onAdClosed()
    }

    override fun onInterstitialFailed(interstitial: MoPubInterstitial?, code: MoPubErrorCode?) {
        onAdFailedToLoad(code?.name)
    }

    override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
        onAdLoaded()
    }

    override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
        onAdShown()
    }

    /**
     * Errors while destroying the old ad are only logged, so they cannot stop the new request.
     */
    override fun onRequestMainThread() {
        try {
            interstitial?.destroy()
        } catch (e: Throwable) {
            warning("Destroy view error: $e")
        }
        val ad = MoPubInterstitial(findActivity(), adUnitId)
        ad.setInterstitialAdListener(this)
        if (isDemo) ad.setTesting(true)
        // When keywords are present, the whole string goes into the user data keywords and the
        // plain keywords stay empty.
        val keywords = MoPubAdapter.buildKeywords()
        if (keywords.isEmpty()) {
            ad.keywords = "gmext"
            ad.userDataKeywords = ""
        } else {
            ad.keywords = ""
            ad.userDataKeywords = keywords
        }
        interstitial = ad
        ad.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Needs an earlier requestAd; if no interstitial was created, the !! throws.
        interstitial!!.show()
    }
}
