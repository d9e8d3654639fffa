/*
 * Loads and shows a Yandex interstitial for the mediation layer, creating a new InterstitialAd on
 * each request. Loading runs on the main thread through requestMainThread, with targeting taken
 * from the CAS options. The Yandex listener callbacks feed failure, close and click events back to
 * the agent. Both dismissal and failure destroy the ad and clear the field, so showAd is valid
 * only between a successful load and those events.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

class YandexInterstitialAgent(private val placementId: String)
    : MediationAgent(), InterstitialAdEventListener {

    /**
     * This is set only after loadAd is called. It is null before the first request and after a
     * failure, dismissal or disposal.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun getVersionInfo(): String {
        return MobileAds.getLibraryVersion()
    }

    override fun isAdCached(): Boolean {
        // Being cached needs both the base state and a held instance.
        return super.isAdCached() && interstitialAd != null
    }

    override fun isAdReady(): Boolean {
        // Readiness also needs the Yandex ad to report isLoaded, which is read through the
        // main-thread check.
        return super.isAdReady() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        // The local copy lets the mutable nullable field be smart-cast.
        val interstitialAd = interstitialAd
        return interstitialAd != null && interstitialAd.isLoaded
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun onRequestMainThread() {
        val interstitialAd = InterstitialAd(contextService.context)
        interstitialAd.setBlockId(placementId)
        interstitialAd.setInterstitialAdEventListener(this)
        val builder = AdRequest.Builder()
        val targetingOptions = CAS.getTargetingOptions()
        // Age is sent only when above 0, gender only for codes 1 (male) and 2 (female), and
        // location only when non-null.
        if (targetingOptions.getAge() > 0) {
            builder.setAge(targetingOptions.getAge().toString())
        }
        when (targetingOptions.getGender()) {
            1 -> {
                builder.setGender("male")
            }
            2 -> {
                builder.setGender("female")
            }
        }
        targetingOptions.getLocation()?.let {
            builder.setLocation(it)
        }
        interstitialAd.loadAd(builder.build())
        // The field is assigned after loadAd, so it holds the ad from the latest request.
        this.interstitialAd = interstitialAd
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        // Code 4 is reported as no fill
        if (error.code == 4) {
            onAdFailedToLoad("No Fill")
        } else {
            onAdFailedToLoad(error.description)
        }
    }

    override fun showAd() {
        // This throws if no ad is held, so readiness must be checked before showing.
        interstitialAd!!.show()
    }

    override fun isShowWithoutNetwork(): Boolean {
        // Returning false marks this ad as needing a network connection to show.
        return false
    }

    override fun onAdDismissed() {
        // The ad is destroyed on dismissal, so each show needs a new request.
        destroyMainThread(interstitialAd)
        interstitialAd = null
        onAdClosed()
    }

    override fun onLeftApplication() {
        // Leaving the app is counted as a click; returning needs no action.
        onAdClicked()
    }

    override fun onReturnedToApplication() {}

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? InterstitialAd)?.destroy()
    }
}
