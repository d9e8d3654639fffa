/*
 * Loads and shows Kidoz interstitial or rewarded video ads through one KidozInterstitial per
 * agent, with the type fixed at construction. Each load first makes sure the agent holds a live
 * activity: it releases the old ad and registers the SDK package change receiver on the new
 * activity. It then reuses an ad that is already loaded or starts a new load. SDK callbacks become
 * mediation events, and the rewarded listener is attached only for REWARDED_VIDEO. The requested
 * flag lets each request report a failure only once, and the fourth consecutive load failure ends
 * the session.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity

import com.cleversolutions.ads.mediation.MediationAgent
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial

class KidozInterstitialAgent(private val type: KidozInterstitial.AD_TYPE) : MediationAgent(),
        BaseInterstitial.IOnInterstitialEventListener, BaseInterstitial.IOnInterstitialRewardedEventListener {

    private var interstitial: KidozInterstitial? = null
    private var requested = false
    private var failCount = 0
    private var activity: Activity? = null

    /**
     * The receiver registered here is unregistered by releaseInterstitial on the same stored
     * activity, which keeps the two calls paired across activity changes.
     */
    private fun refreshActivity() {
        val current = activity
        if (current == null || current.isFinishing || current.isDestroyed) {
            releaseInterstitial()
            val newActivity = findActivity()
            KidozSDK.registerPackageChangeReceiver(newActivity)
            activity = newActivity
        }
    }

    private fun releaseInterstitial() {
        // Listeners are detached before the reference is dropped, so a late callback from the old
        // ad no longer reaches this agent.
        interstitial?.run {
            setOnInterstitialEventListener(null)
            setOnInterstitialRewardedEventListener(null)
        }
        interstitial = null
        KidozSDK.unregisterPackageChangeReceiver(activity)
        activity = null
    }

    override fun disposeAd() {
        super.disposeAd()
        releaseInterstitial()
    }

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun isAdCached(): Boolean {
        // Cached status also needs the SDK to be initialised, so an ad does not count as available
        // before KidozAdapter's init completes.
        return super.isAdCached() && KidozSDK.isInitialised()
    }

    override fun isAdReady(): Boolean {
        // A null interstitial counts as not ready, e.g. before the first request or after
        // releaseInterstitial.
        return super.isAdReady() && (interstitial?.isLoaded() ?: false)
    }

    override fun isShowWithoutNetwork(): Boolean {
        return false
    }

    override fun onRequestMainThread() {
        refreshActivity()
        interstitial?.run {
            // An ad loaded earlier is reported at once and not reloaded; this return leaves
            // onRequestMainThread itself, not just the run block.
            if (isLoaded()) {
                onAdLoaded()
                return
            }
            loadAd()
        } ?: KidozInterstitial(activity, type).run {
            setOnInterstitialEventListener(this@KidozInterstitialAgent)
            if (type == KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
                setOnInterstitialRewardedEventListener(this@KidozInterstitialAgent)
            interstitial = this
            loadAd()
        }
    }

    override fun requestAd() {
        // Same rule as the banner: once failCount exceeds 3, requests fail immediately without
        // calling the SDK.
        if (failCount > 3) {
            onAdFailedToLoad("Session ignored", 360f)
            return
        }
        requested = true
        requestMainThread()
    }

    override fun showAd() {
        interstitial!!.show()
    }

    //====================================================
    // Callback of KidozInterstitial ad
    //====================================================

    override fun onLoadFailed() {
        if (requested) {
            requested = false
            // The fourth consecutive failure also releases the interstitial and activity. Only
            // onReady resets failCount, so it stays above 3 and later requests end at the session
            // check.
            if (++failCount > 3) releaseInterstitial()
            onAdFailedToLoad("Load Failed")
        }
    }

    override fun onNoOffers() {
        if (requested) {
            requested = false
            onAdFailedToLoad("No Fill")
        }
    }

    override fun onReady() {
        failCount = 0
        onAdLoaded()
    }

    override fun onOpened() {
        onAdShown()
    }

    override fun onClosed() {
        onAdClosed()
    }

    override fun onRewardedStarted() {
    }

    /**
     * Only the reward callback marks the ad completed; onRewardedStarted does nothing.
     */
    override fun onRewardReceived() {
        onAdCompleted()
    }
}
