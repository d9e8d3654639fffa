/*
 * Loads and plays Vungle interstitial and rewarded ads through the static Vungle API, keyed by
 * placementId and an optional adMarkup. requestAd reports loaded at once when the SDK can already
 * play the ad, and otherwise loads with this agent as the callback. SDK callbacks are filtered by
 * placement and mapped to loaded, shown, clicked, completed, closed and failed events.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

internal class VungleFullscreenAgent(
    private val placementId: String,
    private val adMarkup: String?
) : MediationAgent(), LoadAdCallback, PlayAdCallback {

    override fun isAdReady(): Boolean {
        // Both the base class state and the SDK's own cache must report ready.
        return super.isAdReady() && Vungle.canPlayAd(placementId, adMarkup)
    }

    override fun onAdClick(placement: String?) {
        if (placement == placementId) {
            onAdClicked()
        }
    }

    override fun onAdEnd(placement: String?) {
        // Only the single-argument onAdEnd closes the ad, and the three-argument overload is
        // ignored.
        if (placement == placementId) {
            onAdClosed()
        }
    }

    override fun onAdLoad(placement: String?) {
        if (placement == placementId) {
            onAdLoaded()
        }
    }

    override fun onAdStart(placement: String?) {
        if (placement == placementId) {
            onAdShown()
        }
    }

    override fun onError(placement: String?, exception: VungleException?) {
        // Errors for other placements are ignored, and a null exception is reported as "Unknown
        // error".
        if (placement == placementId) {
            // Exception code 1 means no ad was served
            if (exception != null && exception.exceptionCode == 1) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
            }
        }
    }

    override fun onAdRewarded(placement: String?) {
        if (placement == placementId) {
            // A reward callback is reported as completion.
            onAdCompleted()
        }
    }

    override fun requestAd() {
        // A cached playable ad skips the network load and reports loaded immediately.
        if (Vungle.canPlayAd(placementId, adMarkup)) {
            onAdLoaded()
        } else Vungle.loadAd(placementId, adMarkup, AdConfig(), this)
    }

    override fun showAd() {
        // A new config is built on every show, so changes to mutedAdSounds apply to the next play.
        Vungle.playAd(placementId, adMarkup, AdConfig().apply {
            setMuted(adSettings.mutedAdSounds)
        }, this)
    }

    override fun onAdViewed(placement: String?) {
    }

    override fun onAdEnd(placement: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdLeftApplication(placement: String?) {
    }

    override fun creativeId(creativeId: String?) {
    }

    override fun getVersionInfo(): String {
        return "6.10.2"
    }
}
