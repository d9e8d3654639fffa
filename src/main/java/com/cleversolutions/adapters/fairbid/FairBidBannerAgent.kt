/*
 * Shows a FairBid banner inside a FrameLayout container that is kept across requests. Each request
 * runs on the main thread: it clears the container, destroys the previous BannerAdView, then adds
 * a new hidden one and starts its load. Load failures and impression data go to the owning
 * FairBidBiddingUnit. showAd and hideAd only change the banner's visibility.
 */
package com.cleversolutions.adapters.fairbid

import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerAdView
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

internal class FairBidBannerAgent(private val unit: FairBidBiddingUnit) : MediationBannerAgent(), BannerListener {
    /**
     * Null when no banner is loading or loaded; isAdCached depends on it.
     */
    private var bannerView: BannerAdView? = null
    private var request: MediationRequest? = null

    /**
     * Created on the first request and reused afterwards; getView returns this container, not the
     * banner itself.
     */
    var container: FrameLayout? = null

    override fun requestAd() {
        findActivity()
        super.requestAd()
        requestMainThread()
    }

    override fun getVersionInfo() = "3.19.0"

    override fun onRequestMainThread() {
        val activity = findActivity()
        val context = contextService.context

        val layout = container ?: FrameLayout(context).also { container = it }
        layout.removeAllViews()

        try {
            // The old banner is detached from this listener before it is destroyed, and errors
            // from that cleanup are only logged.
            bannerView?.setBannerListener(null)
            bannerView?.destroy()
        } catch (t: Throwable) {
            warning("On destroy last $t")
        }
        bannerView = null

        val view = BannerAdView(activity, unit.placementId)
        // Setting VISIBLE and reading it back detects a view whose visibility cannot be changed;
        // such a banner stops the request with an Error.
        view.visibility = View.VISIBLE
        if (view.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        // The banner stays hidden until showAd makes it visible.
        view.visibility = View.GONE
        view.setInternalBannerOptions(BannerOptions()
                .placeInContainer(layout).internalOptions)
        val layoutParams = createLayoutParams()
        layout.layoutParams = layoutParams
        // Container and banner get the same size from createLayoutParams.
        view.layoutParams = FrameLayout.LayoutParams(layoutParams)
        layout.addView(view)

        val request = MediationRequest(Constants.AdType.BANNER, unit.placementId)
        request.setBannerRefreshInterval(0)
        // The listener is set on the Banner class, not on this view instance.
        Banner.setBannerListener(this)
        view.a(unit.placementId, true, request)
        request.setBannerRefreshInterval(0)

        bannerView = view
        this.request = request
    }

    override fun getView() = container

    override fun onRequestStart(placementId: String) {}

    /**
     * Loading is not reported here; as the log says, the agent waits for onShow.
     */
    override fun onLoad(placementId: String) {
        log("On Ad loaded. Wait of On Show callback")
        bannerView?.let { banner ->
            // Briefly make the banner visible, then hide it again
            banner.visibility = View.VISIBLE
            banner.visibility = View.GONE
        }
    }

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        // The banner's impression data reaches the bidding unit from here.
        unit.onImpressionData(this, impressionData)
    }

    override fun onClick(placementId: String) {
        onAdClicked()
    }

    override fun onError(placementId: String, error: BannerError) {
        if (error.failure == RequestFailure.UNKNOWN) {
            // Unknown failures are only reported as a warning
            warning(error.errorMessage)
            return
        }
        // Any other error destroys the banner on the main thread and reports the load failure to
        // the unit.
        destroyMainThread(bannerView)
        bannerView = null
        unit.onLoadFailed(this, error.errorMessage)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? BannerAdView)?.destroy()
    }

    override fun isAdCached(): Boolean {
        // Cached also requires a live banner, so after an error or a dispose this returns false.
        return super.isAdCached() && bannerView != null
    }

    override fun showAd() {
        super.showAd()
        // Only visibility changes; the banner stays attached to the container while hidden.
        bannerView?.visibility = View.VISIBLE
    }

    override fun hideAd() {
        bannerView?.visibility = View.GONE
        super.hideAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        request = null
        destroyMainThread(bannerView)
        bannerView = null
    }
}
