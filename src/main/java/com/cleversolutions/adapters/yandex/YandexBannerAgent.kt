/*
 * Loads a Yandex banner view into the mediation banner slot, replacing any previous view on each
 * request and destroying it on failure or disposal. Requests run on the main thread through
 * requestMainThread, which builds the view with a block id, size and targeting. Results come back
 * through the Yandex listener callbacks, and leaving the app pauses the refresh timer until the
 * user returns.
 */
package com.cleversolutions.adapters.yandex

import android.view.View
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds

class YandexBannerAgent(private val placementId: String)
    : MediationBannerAgent(), BannerAdEventListener {

    /**
     * Holds the current view, which is null between a failure or disposal and the next request.
     */
    var bannerView: BannerAdView? = null

    private fun resolveBlockId(): String {
        // In demo mode the block id follows loadedSizeIndex: 1 gives the 728x90 demo, 2 the
        // 300x250 demo, and any other value the 320x50 demo.
        if (isDemo) {
            return when (loadedSizeIndex) {
                1 -> "R-M-DEMO-728x90"
                2 -> "R-M-DEMO-300x250"
                else -> "R-M-DEMO-320x50"
            }
        }
        return placementId
    }

    override fun getVersionInfo(): String {
        return MobileAds.getLibraryVersion()
    }

    override fun getView(): View? {
        return bannerView
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun onRequestMainThread() {
        // A failure while tearing down the old view is only logged, so the new request still goes
        // ahead.
        bannerView?.runCatching {
            setBannerAdEventListener(null)
            destroy()
        }?.onFailure { warning("Destroy view: $it") }
        bannerView = null
        val banner = BannerAdView(contextService.context)
        banner.visibility = View.VISIBLE
        // If the view does not stay visible after being set so, the load is aborted with an Error
        // before a block id or listener is attached.
        if (banner.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        bannerView = banner
        banner.setBlockId(resolveBlockId())
        banner.setAdSize(
            if (size.isAdaptive) {
                AdSize.flexibleSize(size.width, size.height)
            } else {
                AdSize(size.width, size.height)
            }
        )
        banner.setBannerAdEventListener(this)
        banner.layoutParams = createLayoutParams()
        val builder = AdRequest.Builder()
        val targetingOptions = CAS.getTargetingOptions()
        // Age is sent only when positive, gender only for codes 1 and 2, and location only when
        // non-null.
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
        banner.loadAd(builder.build())
    }

    override fun requestAd() {
        // The main-thread load is scheduled before the base request step runs.
        requestMainThread()
        super.requestAd()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        // The failed view is destroyed and dropped, so the next request builds a fresh one.
        destroyMainThread(bannerView)
        bannerView = null
        // Code 4 is reported as no fill
        if (error.code == 4) {
            onAdFailedToLoad("No Fill")
        } else {
            onAdFailedToLoad(error.description)
        }
    }

    override fun onLeftApplication() {
        onAdClicked()
        // Leaving the app counts as a click and pauses banner refresh, and onReturnedToApplication
        // resumes it.
        refreshTimerPause = true
    }

    override fun onReturnedToApplication() {
        refreshTimerPause = false
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerAdView) {
            // The listener is detached before destroy, so the discarded view no longer points back
            // to this agent.
            target.setBannerAdEventListener(null)
            target.destroy()
        }
    }
}
