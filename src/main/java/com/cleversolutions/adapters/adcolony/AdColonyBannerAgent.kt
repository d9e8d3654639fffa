/*
 * Loads one AdColony banner view for a single zone, optionally from bid markup, and reports load,
 * show and click events through the inner listener. Every listener callback is matched against the
 * agent's zone ID, so events for other zones are ignored. A filled view is kept in adView only
 * after it proves visible. disposeAd, which onRefreshed also runs before each refresh, destroys
 * the held view and clears it.
 */
package com.cleversolutions.adapters.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class AdColonyBannerAgent(zone: String, adMarkup: String?) : MediationBannerAgent() {

    private var adView: AdColonyAdView? = null
    private val zoneId = zone
    private val adMarkup = adMarkup
    private val listener: AdColonyAdViewListener = BannerListener(this)

    override fun getView(): AdColonyAdView? = adView

    val zoneID: String
        get() = zoneId

    /**
     * The view goes through destroyMainThread, which reaches onDestroyMainThread below, where an
     * AdColonyAdView is destroyed; the reference is cleared afterwards.
     */
    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        adView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? AdColonyAdView)?.destroy()
    }

    override fun onRefreshed(): Float {
        disposeAd()
        return super.onRefreshed()
    }

    override fun requestAd() {
        val options = AdColonyAdOptions()
        // The adm option is set for any non-null markup, even an empty one; only non-empty markup
        // is logged.
        adMarkup?.let {
            if (it.isNotEmpty()) log("Load ad with adm : $it")
            options.setOption("adm", it)
        }
        // loadedSizeIndex 1 maps to leaderboard, 2 to medium rectangle, and any other value to the
        // standard banner.
        val size = when (loadedSizeIndex) {
            1 -> AdColonyAdSize.LEADERBOARD
            2 -> AdColonyAdSize.MEDIUM_RECTANGLE
            else -> AdColonyAdSize.BANNER
        }
        AdColony.requestAdView(zoneId, listener, size, options)
        super.requestAd()
    }

    fun setAdView(adView: AdColonyAdView?) {
        this.adView = adView
    }

    override fun getVersionInfo(): String = "4.6.4"

    private inner class BannerListener(val agent: AdColonyBannerAgent) : AdColonyAdViewListener() {

        override fun onRequestFilled(view: AdColonyAdView?) {
            when {
                view == null -> {
                    onAdFailedToLoad("Loaded Null view")
                }
                agent.zoneID == view.zoneId -> {
                    // Setting VISIBLE and reading it back detects a block. A rejected view was
                    // never stored in adView, so it is destroyed directly.
                    view.visibility = View.VISIBLE
                    // The view stays hidden when the system blocks it
                    if (view.visibility != View.VISIBLE) {
                        destroyAgentView(agent, view)
                        onAdFailedToLoad("Ad blocked by OS", 360f)
                    } else {
                        detachView()
                        setAdView(view)
                        onAdLoaded()
                    }
                }
            }
        }

        override fun onOpened(view: AdColonyAdView?) {
            if (agent.zoneID == view?.zoneId) onAdShown()
        }

        override fun onClicked(view: AdColonyAdView?) {
        }

        /**
         * Clicks are reported only when the user leaves the app, since onClicked does nothing.
         */
        override fun onLeftApplication(view: AdColonyAdView?) {
            if (agent.zoneID == view?.zoneId) onAdClicked()
        }

        override fun onClosed(view: AdColonyAdView?) {
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            when {
                // A null zone or a callback for another zone is ignored. A zone type other than 1
                // fails as a wrong format before validity is checked.
                zone != null && agent.zoneID == zone.zoneID -> {
                    when {
                        zone.zoneType != 1 -> {
                            onAdFailedToLoad("Ad Zone have not Banner format")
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

    }

    private companion object {
        fun destroyAgentView(agent: AdColonyBannerAgent, adView: AdColonyAdView) {
            agent.destroyMainThread(adView)
        }
    }
}
