/*
 * Shows a standard Vungle banner through the Banners API. requestAd starts a load sized from
 * loadedSizeIndex, and the SDK then calls onAdLoad, which fetches the VungleBanner, centers it,
 * stores it in bannerView and sets renderPending so the next resume calls renderAd. Failures
 * destroy the current banner on the main thread before the base class handles them, and disposeAd
 * releases it the same way, with onDestroyMainThread calling destroyAd.
 */
package com.cleversolutions.adapters.vungle

import android.widget.RelativeLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

internal class VungleBannerAgent(
    private val placementId: String,
    private val adMarkup: String?
) : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    override fun getView(): VungleBanner? {
        // Null before a load finishes and after a failure or dispose.
        return bannerView
    }

    override fun disposeAd() {
        super.disposeAd()
        // Destroyed on the main thread, and the reference is cleared so getView no longer returns
        // it.
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun onAdClick(placement: String?) {
        // SDK callbacks carry a placement string, and events for any other placement are ignored.
        if (placement == placementId) {
            onAdClicked()
        }
    }

    override fun onAdFailedToLoad(message: String?, delaySec: Float) {
        // Any earlier banner is torn down before the base class records the failure.
        destroyMainThread(bannerView)
        bannerView = null
        super.onAdFailedToLoad(message, delaySec)
    }

    override fun onAdLoad(placement: String?) {
        // An exception while fetching or laying out the banner becomes a load failure and does not
        // escape into the SDK callback.
        try {
            onLoadedBanner(placement)
        } catch (ex: Throwable) {
            onAdFailedToLoad(ex.toString())
        }
    }

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        if (ad is VungleBanner) {
            ad.destroyAd()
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

    override fun requestAd() {
        val vungleBannerSize = getVungleBannerSize()
        val config = BannerAdConfig(vungleBannerSize)
        // The SDK load starts before the base class request handling runs.
        Banners.loadBanner(placementId, adMarkup, config, this)
        super.requestAd()
    }

    override fun resume() {
        super.resume()
        // renderAd runs once per loaded banner, and later resumes skip it until another load sets
        // the flag.
        if (renderPending) {
            view?.renderAd()
            renderPending = false
        }
    }

    private var bannerView: VungleBanner? = null
    private var renderPending = false

    private fun getVungleBannerSize(): AdConfig.AdSize {
        // Index 0 maps to BANNER, 1 to BANNER_LEADERBOARD, and any other index, for example 2, to
        // BANNER_SHORT.
        return when (loadedSizeIndex) {
            1 -> AdConfig.AdSize.BANNER_LEADERBOARD
            0 -> AdConfig.AdSize.BANNER
            else -> AdConfig.AdSize.BANNER_SHORT
        }
    }

    private fun onLoadedBanner(placement: String?) {
        // Check if we loaded the correct ad placement
        if (placement != placementId) {
            // A load for another placement is only logged and leaves the agent's state unchanged.
            warning("Loaded wrong Ad format placement: $placement")
            return
        }
        // The config is rebuilt from the same loadedSizeIndex that requestAd used.
        val config = BannerAdConfig(getVungleBannerSize())
        val baseView = Banners.getBanner(placementId, adMarkup, config, this)
        if (baseView == null) {
            onAdFailedToLoad("Missing resources")
        } else {
            bannerView = baseView
            view?.apply {
                setAdVisibility(true)
                // SDK lifecycle handling is switched off, and rendering is triggered from resume
                // instead.
                disableLifeCycleManagement(true)

                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
                this.layoutParams = layoutParams
            }
            // Rendering is deferred to the next resume and is not done here.
            renderPending = true
            onAdLoaded()
        }
    }

    /**
     * The remaining playback callbacks have no effect for banners.
     */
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
