/*
 * Loads one MoPub banner per request on the main thread, sized to the slot the base class
 * provides. requestAd hands off to onRequestMainThread, which replaces any earlier view. MoPub's
 * listener callbacks report load, failure, clicks and expansion back to the base agent. Disposal
 * and load failures destroy the view through destroyMainThread.
 */
package com.cleversolutions.adapters.mopub

import android.view.View
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

class MoPubBannerAgent(
    private val adUnitId: String
) : MediationBannerAgent(), MoPubView.BannerAdListener {

    private var bannerView: MoPubView? = null

    override fun getVersionInfo() = "5.18.0"

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun getView(): View? = bannerView

    override fun onAdFailedToLoad(message: String?, delaySec: Float) {
        destroyMainThread(bannerView)
        bannerView = null
        super.onAdFailedToLoad(message, delaySec)
    }

    override fun onBannerClicked(view: MoPubView?) {
        onAdClicked()
    }

    override fun onBannerCollapsed(view: MoPubView?) {
        setRefreshTimerPause(false)
    }

    override fun onBannerExpanded(view: MoPubView?) {
        setRefreshTimerPause(true)
    }

    override fun onBannerFailed(view: MoPubView?, code: MoPubErrorCode?) {
        onAdFailedToLoad(code?.name)
    }

    override fun onBannerLoaded(banner: MoPubView) {
        val height = banner.adHeight
        val width = banner.adWidth
        // The ad must fit the slot in both width and height. A 320x50 slot rejects a 300x250 ad,
        // and the retry is then delayed by 360 seconds.
        if (size.height >= height && size.width >= width) {
            onAdLoaded()
        } else {
            onAdFailedToLoad("Loaded invalid size ($width:$height)", 360f)
        }
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MoPubView)
            target.destroy()
    }

    override fun onRequestMainThread() {
        try {
            bannerView?.destroy()
        } catch (e: Throwable) {
            warning("On destroy error: $e")
        }
        // Picks the largest MoPub height the slot can hold: 250 or more maps to HEIGHT_250, 90 to
        // 249 maps to HEIGHT_90, and 50 to 89 maps to HEIGHT_50. Anything lower is reported as a
        // wrong size, and no view is created.
        val adSize = when {
            size.height > 249 -> MoPubView.MoPubAdSize.HEIGHT_250
            size.height > 89 -> MoPubView.MoPubAdSize.HEIGHT_90
            size.height > 49 -> MoPubView.MoPubAdSize.HEIGHT_50
            else -> {
                onAdWrongSize()
                return
            }
        }
        val view = MoPubView(contextService.context)
        view.setBannerAdListener(this)
        view.setAdUnitId(adUnitId)
        // With autorefresh off, each new ad needs a fresh requestAd; expanding and collapsing the
        // banner pause and resume the base refresh timer.
        view.setAutorefreshEnabled(false)
        view.layoutParams = createLayoutParams()
        if (isDemo)
            view.setTesting(true)
        val keywords = MoPubAdapter.buildKeywords()
        if (keywords.isEmpty()) {
            view.setKeywords("gmext")
            view.setUserDataKeywords("")
        } else {
            view.setKeywords("")
            view.setUserDataKeywords(keywords)
        }
        bannerView = view
        view.loadAd(adSize)
    }

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }
}
