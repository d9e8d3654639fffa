/*
 * Adapts an AppLovin MAX banner view to the mediation banner contract. requestAd builds a
 * MaxAdView whose format follows loadedSizeIndex and stores it as the agent's view, and
 * onRequestMainThread forces that view visible and loads it. Load results go to the base class and
 * to the shared AppLovinBidUnit, while expand and collapse pause and resume the refresh timer.
 * disposeAd hands the view to destroyMainThread and clears it, so view stays null until the next
 * requestAd.
 */
package com.cleversolutions.adapters.applovin

import android.graphics.Color
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class BannerAgent(private val unit: AppLovinBidUnit) : MediationBannerAgent(),
    MaxAdViewAdListener {

    /**
     * Returns the version of the SDK.
     */
    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    // Size index 1 is the leaderboard, 2 the medium rectangle, anything else a standard banner
    private fun resolveAdFormat(): MaxAdFormat {
        // Any index other than 1 or 2, such as 0 or 3, falls through to BANNER.
        return when (loadedSizeIndex) {
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> MaxAdFormat.BANNER
        }
    }

    private var adView: MaxAdView? = null
    override fun getView() = adView

    fun setView(view: MaxAdView?) {
        adView = view
    }

    override fun disposeAd() {
        super.disposeAd()
        // The view is passed for destruction before the reference is cleared, and
        // onDestroyMainThread destroys it only if the target is a MaxAdView.
        destroyMainThread(view)
        setView(null)
    }

    override fun requestAd() {
        val activity = findActivity()
        val view = MaxAdView(unit.unitId, resolveAdFormat(), unit.sdk, activity)
        view.setListener(this)
        view.layoutParams = createLayoutParams()
        view.setBackgroundColor(Color.TRANSPARENT)
        setView(view)
        // The view has to be stored before these calls, because onRequestMainThread dereferences
        // view with !! and throws if it is null.
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val view = view!!
        view.visibility = View.VISIBLE
        // If the system does not accept VISIBLE, the request is abandoned with an Error instead of
        // calling loadAd.
        if (view.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        view.loadAd()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? MaxAdView)?.destroy()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        val view = view
        // Stops the MAX view's own auto-refresh on every load, before the result is reported.
        view?.stopAutoRefresh()
        onAdLoaded()
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(unitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleLoadError(this, unitId, error)
    }

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // A display failure is reported as a load failure, and with a null error the message reads
        // "null : null".
        onAdFailedToLoad("${error?.code} : ${error?.message}")
    }

    override fun onAdExpanded(ad: MaxAd?) {
        setRefreshTimerPause(true)
    }

    override fun onAdCollapsed(ad: MaxAd?) {
        setRefreshTimerPause(false)
    }

    override fun onAdDisplayed(ad: MaxAd?) {
    }

    override fun onAdHidden(ad: MaxAd?) {
    }
}
