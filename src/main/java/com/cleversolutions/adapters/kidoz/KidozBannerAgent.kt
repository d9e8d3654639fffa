/*
 * Drives a single Kidoz banner view for the mediation layer. requestAd resolves a live activity,
 * then onRequestMainThread either reloads the existing KidozBannerView or creates one, laid out at
 * the bottom center without being shown. The view is reused until disposeAd destroys it on the
 * main thread and clears the activity. That happens when the activity is finishing or destroyed,
 * or on the fourth consecutive load error. The requested flag lets a no-fill or error callback
 * report failure only once per request, and onBannerReady resets failCount.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.BANNER_POSITION
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView

class KidozBannerAgent : MediationBannerAgent(false), KidozBannerListener {

    private var bannerView: KidozBannerView? = null
    private var requested = false
    private var failCount = 0
    private var activity: Activity? = null

    /**
     * Replaces the activity only when the stored one is gone. Disposing first means the old view,
     * created for the dead activity, is not reused by onRequestMainThread.
     */
    private fun refreshActivity() {
        val current = activity
        if (current == null || current.isFinishing || current.isDestroyed) {
            disposeAd()
            activity = contextService.getActivity()
        }
    }

    fun setBannerView(view: KidozBannerView?) {
        bannerView = view
    }

    override fun getView(): KidozBannerView? = bannerView

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun onRequestMainThread() {
        bannerView?.run {
            load()
            // When an existing view is reused and the base isAdReady already reports true, success
            // is reported at once rather than waiting for onBannerReady.
            if (this@KidozBannerAgent.isAdReady())
                onAdLoaded()
        } ?: KidozSDK.getKidozBanner(activity).run {
            setBannerPosition(BANNER_POSITION.BOTTOM_CENTER)
            setKidozBannerListener(this@KidozBannerAgent)
            setLayoutWithoutShowing() // non-auto show
            layoutParams = createLayoutParams()
            setBannerView(this)
            load()
        }
    }


    override fun requestAd() {
        // Once failCount exceeds 3, each request fails immediately with 360f as the second
        // argument and never reaches the SDK.
        if (failCount > 3) {
            onAdFailedToLoad("Session ignored", 360f)
            return
        }
        refreshActivity()
        super.requestAd()
        requested = true
        requestMainThread()
    }

    override fun hideAd() {
        super.hideAd()
        view?.hide()
    }

    override fun showAd() {
        super.showAd()
        // Setting requested again lets an error or no-fill that arrives while the banner is shown
        // still be reported once.
        requested = true
        view!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        setBannerView(null)
        activity = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is KidozBannerView) {
            target.setKidozBannerListener(null)
            target.destroy()
        }
    }

    //====================================================
    // Callback of KidozBanner ad
    //====================================================

    override fun onBannerViewAdded() {
    }

    override fun onBannerReady() {
        failCount = 0
        onAdLoaded()
    }

    override fun onBannerNoOffers() {
        if (requested) {
            requested = false
            onAdFailedToLoad("No Fill")
        }
    }

    override fun onBannerError(error: String?) {
        if (requested) {
            requested = false
            // The pre-increment makes the fourth consecutive error dispose the view; e.g.
            // failCount 3 becomes 4, so later requestAd calls stop at the session check.
            if (++failCount > 3) disposeAd()
            onAdFailedToLoad(error)
        }
    }

    override fun onBannerClose() {
        // A closed banner is reported as a load failure with 0f as the second argument. Clearing
        // requested makes later no-fill or error callbacks stay silent.
        requested = false
        onAdFailedToLoad("Internal closed", 0f)
    }
}
