/*
 * Shows a Vungle MREC through the native ad API inside a RelativeLayout that the agent creates.
 * requestAd rejects every size except medium rectangle and then loads with VUNGLE_MREC and muted
 * sound. onAdLoad fetches the VungleNativeAd, fails with "Missing resources" if it or its rendered
 * view is null, and builds the container. Each resume adds a freshly rendered native view and each
 * pause removes all children, and failures or disposal finish the native ad on the main thread.
 */
package com.cleversolutions.adapters.vungle

import android.widget.RelativeLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleNativeAd
import com.vungle.warren.error.VungleException

internal class VungleNativeBannerAgent(
    private val placementId: String,
    private val adMarkup: String?
) : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    override fun getView(): RelativeLayout? {
        // Returns the container, not the native view, and the container stays empty until resume
        // adds content.
        return nativeContainer
    }

    override fun disposeAd() {
        super.disposeAd()
        // onDestroyMainThread calls finishDisplayingAd, while nativeContainer is kept.
        destroyMainThread(nativeAd)
        nativeAd = null
    }

    override fun onAdClick(placement: String?) {
        if (placement == placementId) {
            onAdClicked()
        }
    }

    override fun onAdFailedToLoad(message: String?, delaySec: Float) {
        // Any earlier native ad is finished before the base class records the failure.
        destroyMainThread(nativeAd)
        nativeAd = null
        super.onAdFailedToLoad(message, delaySec)
    }

    override fun onAdLoad(placement: String?) {
        // An exception while fetching or rendering becomes a load failure.
        try {
            onLoadedNativeAd(placement)
        } catch (ex: Throwable) {
            onAdFailedToLoad(ex.toString())
        }
    }

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        if (ad is VungleNativeAd) {
            ad.finishDisplayingAd()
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

    override fun pause() {
        super.pause()
        // Clears what resume added, so the next resume does not stack a second native view.
        view?.removeAllViews()
    }

    override fun requestAd() {
        // Any size except medium rectangle is reported as wrong without starting a load.
        if (size != AdSize.MEDIUM_RECTANGLE) {
            onAdWrongSize()
            return
        }
        super.requestAd()

        val config = AdConfig().apply {
            adSize = AdConfig.AdSize.VUNGLE_MREC
            setMuted(true)
        }
        Vungle.loadAd(placementId, adMarkup, config, this)
    }

    override fun resume() {
        super.resume()
        // Needs a completed load: both the container and nativeAd are asserted non-null, and a new
        // native view is rendered on every resume.
        view!!.addView(nativeAd!!.renderNativeView())
    }

    private var nativeContainer: RelativeLayout? = null
    private var nativeAd: VungleNativeAd? = null

    private fun onLoadedNativeAd(placement: String?) {
        // Check if we loaded the correct ad placement
        if (placement != placementId) {
            warning("Loaded wrong Ad format placement: $placement")
            return
        }
        val config = AdConfig().apply {
            setMuted(true)
            adSize = AdConfig.AdSize.VUNGLE_MREC
        }
        // The config repeats the MREC size and mute settings used for the load.
        val loadedAd = Vungle.getNativeAd(placementId, adMarkup, config, this)
        val baseView = loadedAd?.renderNativeView()
        if (loadedAd == null || baseView == null) {
            onAdFailedToLoad("Missing resources")
        } else {
            nativeAd = loadedAd
            loadedAd.setAdVisibility(true)
            baseView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
            }
            // The container is sized by the base class's createLayoutParams.
            nativeContainer = RelativeLayout(context).apply {
                layoutParams = createLayoutParams()
            }
            onAdLoaded()
        }
    }

    override fun onAdViewed(placement: String?) {
    }

    override fun onAdEnd(placement: String?) {
    }

    override fun onAdEnd(placement: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdLeftApplication(placement: String?) {
    }

    override fun onAdRewarded(placement: String?) {
    }

    override fun onAdStart(placement: String?) {
    }

    override fun creativeId(creativeId: String?) {
    }

    override fun getVersionInfo(): String {
        return "6.10.2"
    }
}
