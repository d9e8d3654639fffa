/*
 * Loads and shows AdColony interstitials for one zone, and rewarded ads when the rewarded flag is
 * set. The agent forwards every call to InterstitialBridge, which is the load listener, the reward
 * listener and the holder of the loaded ad. Show events are accepted only for the stored ad.
 * showAd must therefore come after onRequestFilled has stored it; until then isAdCached is false.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBridge

internal class AdColonyInterstitialAgent(zone: String, rewarded: Boolean, adMarkup: String?) : MediationAgent() {

    private val bridge: InterstitialBridge = InterstitialBridge(zone, rewarded)
    private val adMarkup = adMarkup

    override fun disposeAd() {
        super.disposeAd()
        bridge.disposeAd()
    }

    override fun isAdCached(): Boolean = super.isAdCached() && bridge.interstitial != null

    override fun isShowWithoutNetwork(): Boolean = false

    override fun requestAd() {
        bridge.requestAd(adMarkup)
    }

    override fun showAd() {
        bridge.showAd()
    }

    override fun getVersionInfo(): String = "4.6.4"

    private inner class InterstitialBridge(val zoneId: String, val rewarded: Boolean) : AdColonyInterstitialListener(), MediationBridge, AdColonyRewardListener {

        var interstitial: AdColonyInterstitial? = null
            private set

        /**
         * Destroys and clears the stored ad, so isAdCached turns false and later callbacks for
         * that ad no longer match.
         */
        override fun disposeAd() {
            this.interstitial?.destroy()
            this.interstitial = null
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (interstitial == ad)
                onAdClosed()
        }

        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (interstitial == ad)
                onAdFailedToLoad("Content expiring", 1f)
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (interstitial == ad)
                onAdClicked()
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (interstitial == ad)
                onAdShown()
        }

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            when {
                // A null ad or one from another zone is ignored. For rewarded use, a zone the SDK
                // reports as non-rewarded fails the load and is not stored. An unknown zone, where
                // getZone returns null, is accepted.
                zoneId == ad?.zoneID -> {
                    if (rewarded) {
                        val zone = AdColony.getZone(zoneId)
                        if (zone != null && !zone.isRewarded) {
                            onAdFailedToLoad("Zone used for rewarded video have no reward option", 600f)
                            return
                        }
                    }
                    interstitial = ad
                    onAdLoaded()
                }
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            when {
                zone != null && zoneId == zone.zoneID -> {
                    when {
                        // Any zone type other than 0 is reported as a wrong format before validity
                        // is checked.
                        zone.zoneType != 0 -> {
                            onAdFailedToLoad("Ad Zone have invalid format")
                        }
                        zone.isValid -> {
                            onAdFailedToLoad("No Fill")
                        }
                        else -> {
                            onAdFailedToLoad("Ad Zone invalid")
                        }
                    }
                }
            }
        }

        /**
         * Completion is reported for any reward callback, without reading the reward itself.
         */
        override fun onReward(reward: AdColonyReward) {
            onAdCompleted()
        }

        override fun requestAd(adMarkup: String?) {
            val options = AdColonyAdOptions()
            // As in the banner agent, the adm option is set even for empty markup, while only
            // non-empty markup is logged.
            adMarkup?.let {
                if (it.isNotEmpty()) log("Load ad with adm : $it")
                options.setOption("adm", it)
            }
            AdColony.requestInterstitial(zoneId, this, options)
        }

        override fun showAd() {
            // The reward listener is set on the SDK before showing so that onReward reaches this
            // bridge. A false result from show throws.
            if (rewarded)
                AdColony.setRewardListener(this)
            if (interstitial!!.show())
                Unit
            else
                throw Exception("Show failed. Look at AdColony console for details.")
        }

    }
}
