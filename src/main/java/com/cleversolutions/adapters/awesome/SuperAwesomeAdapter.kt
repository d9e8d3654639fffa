/*
 * Connects the SuperAwesome SDK to the mediation layer for banner, interstitial and rewarded ads.
 * Each banner gets its own BannerAgent, which creates an SABannerAd, listens to it directly and
 * plays it on the first resume after a request. Interstitial and rewarded ads use FullscreenAgent
 * instances stored in fullscreenAgents by placement ID, because the SDK's fullscreen classes
 * report through one static listener. initMain points that listener at this adapter, and onEvent
 * passes each event to the agent for its placement on the CASHandler thread. Until initMain has
 * set that listener, no fullscreen events reach the agents.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.lang.reflect.Method
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

internal class SuperAwesomeAdapter : MediationAdapter("SuperAwesome"), SAInterface {

    /**
     * Makes getVersion accessible and invokes it with a null receiver, which works only for a
     * static method; if the method does not exist, getDeclaredMethod throws NoSuchMethodException.
     */
    override fun getVersionAndVerify(): String {
        val method: Method = SAVersion::class.java.getDeclaredMethod("getVersion")
        method.isAccessible = true
        return method.invoke(null) as String
    }

    override fun getRequiredVersion(): String = ""

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Picks the placement key by banner height, checked from tallest down: a height of 250
        // reads banner_mpu, 90 to 249 reads banner_tablet, and 50 to 89 reads banner_Id.
        val bannerId = when {
            size.height > 249 -> info.getInt("banner_mpu", 30472, null)
            size.height > 89 -> info.getInt("banner_tablet", 30475, null)
            size.height > 49 -> info.getInt("banner_Id", 30471, null)
            else -> TODO()
        }
        return BannerAgent(bannerId)
    }

    /**
     * Owns one SABannerAd per request and listens to that view directly rather than through the
     * adapter's shared listener.
     */
    private class BannerAgent(private val adId: Int) : MediationBannerAgent(), SAInterface {

        /**
         * Set by requestAd and cleared by the first resume after it, so the loaded banner is
         * played once per request.
         */
        private var playPending = false
        private var bannerView: SABannerAd? = null

        override fun requestAd() {
            bannerView = SABannerAd(findActivity()).apply {
                // The view gets a random id between 1000000 and 1500000; onEvent filters events by
                // adId, not by this view id.
                id = SAUtils.randomNumberBetween(1000000, 1500000)
                setListener(this@BannerAgent)
                if (isDemo) setTestMode(true)
                setColorTransparent()
                layoutParams = createLayoutParams()
                load(adId)
            }
            playPending = true
            super.requestAd()
        }

        override fun getVersionInfo(): String {
            return SAVersion.getSDKVersion(null)
        }

        override fun resume() {
            super.resume()
            if (playPending) {
                playPending = false
                // view is getView(), that is bannerView, so if the banner was already disposed the
                // play is skipped.
                view?.play(findActivity())
            }
        }

        override fun isAdReady(): Boolean {
            // Both the base readiness and the SDK's own availability must hold; a null view counts
            // as not ready.
            return super.isAdReady() && view?.hasAdAvailable() == true
        }

        override fun onEvent(placementId: Int, event: SAEvent?) {
            // Events for other placements are dropped, so the agent only reacts to its own adId.
            if (adId != placementId) return
            when (event) {
                SAEvent.adLoaded,
                SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                // A show failure is reported as a load failure, which also destroys the view
                // through the override below.
                SAEvent.adFailedToLoad,
                SAEvent.adFailedToShow -> onAdFailedToLoad("Load failed")
                SAEvent.adClicked -> onAdClicked()
                else -> log("Unknown event: $event")
            }
        }

        override fun onDestroyMainThread(view: Any) {
            super.onDestroyMainThread(view)
            (view as? SABannerAd)?.close()
        }

        override fun getView() = bannerView

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            bannerView = null
        }

        /**
         * Destroys and forgets the current view before the base failure handling, so the next
         * requestAd starts from a fresh SABannerAd; every failure path from onEvent passes through
         * here.
         */
        override fun onAdFailedToLoad(message: String?, delaySec: Float) {
            destroyMainThread(view)
            bannerView = null
            super.onAdFailedToLoad(message, delaySec)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val placementId: Int
        val isVideo: Boolean
        if (info.isDemo) {
            SAInterstitialAd.enableTestMode()
            placementId = 30473
            isVideo = false
        } else {
            val settings = info.readSettings()
            placementId = settings.optInt("inter_Id", 0)
            // A missing or non-positive inter_Id stops agent creation with an Error.
            if (placementId < 1) throw Error("Empty ID")
            // Any isInterVideo value above zero switches this placement to the video player: 1
            // uses SAVideoAd and 0 uses SAInterstitialAd.
            isVideo = settings.optInt("isInterVideo", 0) > 0
        }
        return FullscreenAgent(placementId, isVideo, false).also {
            // Registering by placement ID lets onEvent route events; a second agent with the same
            // ID replaces the first in the map.
            fullscreenAgents[placementId] = it
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        if (info.isDemo) SAVideoAd.enableTestMode()
        val placementId = info.getInt("reward_Id", 30479, 0)
        // Rewarded ads always use the video player with the rewarded flag set.
        return FullscreenAgent(placementId, true, true).also {
            fullscreenAgents[placementId] = it
        }
    }

    /**
     * Drives the static SAVideoAd or SAInterstitialAd API for one placement; it has no listener of
     * its own and receives events from the adapter through handleEvent.
     */
    private class FullscreenAgent(
            private val placementId: Int,
            private val isVideo: Boolean,
            private val isRewarded: Boolean
    ) : MediationAgent() {

        /**
         * True from showAd until the ad closes or fails to show; show, click, completion and close
         * events are ignored while it is false, so load-phase events cannot produce impression or
         * close callbacks.
         */
        private var shown = false

        fun handleEvent(event: SAEvent?) {
            when (event) {
                null -> {}
                SAEvent.adLoaded,
                SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adShown -> {
                    if (shown) {
                        onAdShown()
                    }
                }
                SAEvent.adFailedToShow -> {
                    if (shown) {
                        shown = false
                        showFailed("Internal")
                    }
                }
                SAEvent.adClicked -> {
                    if (shown) {
                        onAdClicked()
                    }
                }
                SAEvent.adEnded -> {
                    // Completion is reported only for rewarded agents, so an interstitial video
                    // that plays to the end reports no completion.
                    if (shown && isRewarded) {
                        onAdCompleted()
                    }
                }
                SAEvent.adClosed -> {
                    if (shown) {
                        shown = false
                        onAdClosed()
                    }
                }
                else -> {}
            }
        }

        override fun getVersionInfo(): String {
            return SAVersion.getSDKVersion(null)
        }

        override fun isAdReady(): Boolean {
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun requestAd() {
            requestMainThread()
        }

        /**
         * If the SDK already holds an ad for this placement, loaded is reported at once without a
         * new load call.
         */
        override fun onRequestMainThread() {
            if (isAdReadyMainThread()) {
                onAdLoaded()
                return
            }
            if (isVideo) SAVideoAd.load(placementId, findActivity())
            else SAInterstitialAd.load(placementId, findActivity())
        }

        override fun isAdReadyMainThread(): Boolean {
            return if (isVideo) SAVideoAd.hasAdAvailable(placementId)
            else SAInterstitialAd.hasAdAvailable(placementId)
        }

        override fun showAd() {
            // Set before play so that events the SDK raises during play are already accepted by
            // handleEvent.
            shown = true
            if (isVideo) {
                // The close-button warning is turned on for rewarded video only.
                SAVideoAd.setCloseButtonWarning(isRewarded)
                SAVideoAd.play(placementId, findActivity())
            } else {
                SAInterstitialAd.play(placementId, findActivity())
            }
        }

        override fun isShowWithoutNetwork() = false
    }

    private val fullscreenAgents = mutableMapOf<Int, FullscreenAgent>()
    private val secondaryAgents = mutableMapOf<Int, FullscreenAgent>()

    /**
     * The SDK calls this for every fullscreen placement; lookup and dispatch are posted to
     * CASHandler, and a placement with no registered agent is ignored.
     */
    override fun onEvent(placementId: Int, event: SAEvent?) {
        CASHandler.post {
            fullscreenAgents[placementId]?.handleEvent(event)
            secondaryAgents[placementId]?.handleEvent(event)
        }
    }

    /**
     * Installs this adapter as the shared fullscreen listener before starting the SDK, then sets
     * up the video buttons and reports initialization through onInitializeDelayed.
     */
    override fun initMain() {
        val app = contextService.application
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(app, settings.debugMode)
        SAVideoAd.enableSmallClickButton()
        SAVideoAd.enableCloseButton()
        onInitializeDelayed()
    }
}
