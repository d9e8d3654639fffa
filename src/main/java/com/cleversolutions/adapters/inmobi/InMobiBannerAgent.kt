/*
 * Shows InMobi banners inside a FrameLayout container, which the framework reads through getView.
 * A request reuses the current InMobiBanner or builds one for the activity. It then loads the
 * banner directly or, when a bidding unit was given, loads the ad that preloadForBidding already
 * fetched through the preload manager. The inner listener turns InMobi callbacks into agent events
 * and forwards fetch results to the bidding unit. disposeAd drops the container and destroys the
 * banner.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import java.util.HashMap

class InMobiBannerAgent(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) : MediationBannerAgent(), InMobiBiddingUnit.BiddingAgent {

    private var banner: InMobiBanner? = null
    private val listener = BannerEventListener(bidding)
    /**
     * Wrapper that holds the banner view; it is replaced on each createBanner and cleared on
     * dispose.
     */
    private var container: FrameLayout? = null


    fun setContainer(view: FrameLayout?) {
        container = view
    }

    override fun getView(): FrameLayout? {
        return container
    }

    override fun disposeAd() {
        super.disposeAd()
        setContainer(null)
        // Destruction goes through destroyMainThread; the onDestroyMainThread override below calls
        // destroy when its target is an InMobiBanner.
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InMobiBanner) target.destroy()
    }

    override fun getVersionInfo(): String {
        return InMobiSdk.getVersion()
    }

    override fun onRequestMainThread() {
        val inMobiBanner = banner ?: createBanner(findActivity())

        // With bidding, the preloaded ad is loaded through the preload manager; without bidding,
        // the banner loads by itself for the activity.
        if (listener.bidding != null) inMobiBanner.preloadManager.load()
        else inMobiBanner.load(findActivity())
    }

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    @MainThread
    fun createBanner(activity: Activity): InMobiBanner {
        try {
            // Any existing banner is destroyed first; an error there is only logged, so a new
            // banner can still be built.
            banner?.apply {
                destroy()
            }
        } catch (ex: Throwable) {
            warning("Destroy error: $ex")
        }

        // loadedSizeIndex 1 picks leaderboard, 2 picks medium rectangle, and any other value picks
        // the standard banner.
        val size = when (loadedSizeIndex) {
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }

        return InMobiBanner(activity, placementId).apply {
            setEnableAutoRefresh(false)
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            setListener(listener)
            // The field is set here so later requests and disposeAd act on this banner.
            banner = this

            val params = FrameLayout.LayoutParams(
                size.widthPixels(activity),
                size.heightPixels(activity)
            )
            layoutParams = params

            val cont = FrameLayout(activity.applicationContext)
            // The container gets the same pixel width and height as the banner.
            cont.layoutParams = RelativeLayout.LayoutParams(params)
            cont.addView(this)
            setContainer(cont)

            // Add Info about Tagged Audience
            val taggedAudience = adSettings.taggedAudience
            // taggedAudience 1 sends coppa "1", any other nonzero value sends "0", and 0 sends no
            // extras.
            if (taggedAudience != 0) {
                val map = HashMap<String, String>()
                map["coppa"] = if (taggedAudience == 1) "1" else "0"
                setExtras(map)
            }
        }
    }

    override fun preloadForBidding(context: Context, bidding: InMobiBiddingUnit) {
        val inMobiBanner = banner ?: createBanner(findActivity())
        inMobiBanner.preloadManager.preload()
    }

    private inner class BannerEventListener(val bidding: InMobiBiddingUnit?) :
        BannerAdEventListener() {

        override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            onAdLoaded()
        }

        override fun onAdFetchFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
            // Fetch callbacks matter only for bidding; for a non-bidding agent, bidding is null
            // and nothing happens.
            bidding?.handleBidFailure(this@InMobiBannerAgent, status)
        }

        override fun onAdClicked(inMobiBanner: InMobiBanner, params: MutableMap<Any, Any>) {
            this@InMobiBannerAgent.onAdClicked()
        }

        override fun onAdLoadFailed(
            inMobiBanner: InMobiBanner,
            inMobiAdRequestStatus: InMobiAdRequestStatus
        ) {
            InMobiErrorHandler.handleRequestFailure(this@InMobiBannerAgent, inMobiAdRequestStatus)
        }

        override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            bidding?.handleBidLoaded(this@InMobiBannerAgent, adMetaInfo)
        }
    }
}
