/*
 * Wraps an AppLovin incentivized interstitial, for a given zone or the default placement, as a
 * mediation agent. requestAd creates the ad and preloads it with this agent as the load listener.
 * showAd passes the same agent as the playback, display and click listener, so each SDK callback
 * arrives in this class and is forwarded to a base-class event.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class IncentivizedAgent(
    private val zone: String,
    private val sdk: AppLovinSdk
) : MediationAgent(), AppLovinAdVideoPlaybackListener, AppLovinAdLoadListener,
    AppLovinAdDisplayListener, AppLovinAdClickListener {

    private var incentivizedAd: AppLovinIncentivizedInterstitial? = null

    /**
     * Returns the version of the SDK.
     */
    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    override fun isAdCached(): Boolean {
        // Both the base cache state and the SDK ready flag must hold, and after disposeAd the null
        // ad makes this false.
        return super.isAdCached() && incentivizedAd?.isAdReadyToDisplay == true
    }

    override fun disposeAd() {
        super.disposeAd()
        incentivizedAd = null
    }

    override fun requestAd() {
        // An empty zone selects the SDK's default incentivized ad instead of a zone-specific one.
        val ad = if (zone.isEmpty()) {
            AppLovinIncentivizedInterstitial.create(sdk)
        } else {
            AppLovinIncentivizedInterstitial.create(zone, sdk)
        }
        incentivizedAd = ad
        ad.preload(this)
    }

    override fun failedToReceiveAd(error: Int) {
        // The numeric SDK error code is translated by AdErrorMapper instead of being reported
        // directly.
        AdErrorMapper.reportLoadError(this, error)
    }

    override fun showAd() {
        // Throws if called before requestAd or after disposeAd, and the reward listener argument
        // is passed as null.
        incentivizedAd!!.show(context, null, this, this, this)
    }

    override fun adReceived(ad: AppLovinAd?) {
        onAdLoaded()
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        onAdShown()
    }

    override fun adHidden(ad: AppLovinAd?) {
        onAdClosed()
    }

    override fun videoPlaybackBegan(ad: AppLovinAd?) {
        //Ignored play video
    }

    override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
        // Partial views, such as one with percentViewed 50 and fullyWatched false, never complete
        // the ad.
        if (fullyWatched) {
            onAdCompleted()
        }
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }
}
