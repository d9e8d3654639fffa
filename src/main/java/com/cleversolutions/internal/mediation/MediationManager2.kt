package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdsServiceLocator
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.adhost.FullscreenAdPresenter
import com.cleversolutions.internal.adtype.BannerDisplay
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.lastpagead.LastPageAdAgent
import java.lang.ref.WeakReference

/**
 * Joins a bidding controller and a waterfall controller for one ad type. It tracks request
 * progress in state and event reporting in loadStatus, so listeners hear each loaded or failed
 * event once per request.
 */
internal open class MediationManager2(
    private val adType: AdType,
    val parent: MediationHost,
    waterfallData: IntArray,
    size: AdSize?
) {

    private var contextRef: WeakReference<Context?> = WeakReference(null)
    private val waterfallController: BannerDisplay
    private val biddingController: BiddingManager
    private var requestJob: CASJob? = null
    // 0 - idle
    // 1 - waterfall in progress
    // 2 - bidding in progress
    // 3 - waterfall requested with the bidding floor
    // 4 - bidding won
    // 5 - waiting for init to request
    private var state = STATE_IDLE

    // 0 - none, 1 - loaded, 2 - failed, 3 - impression done in manual loading mode
    private var loadStatus = 0

    init {
        val adapters = parent.settingsData.providers
        val items = ArrayList<BiddingUnit>()
        if (parent.settingsData.actual) {
            for (index in waterfallData) {
                if (index >= adapters.size) continue
                val data = adapters[index] ?: continue
                // Each network gets at most one bidding unit. The first index in waterfallData
                // that yields a unit wins.
                if (items.containsNetwork(data.net)) continue
                val adapter = MediationAdapterRegistry.getAdapter(data.net)
                if (adapter == null) {
                    continue
                }
                val warningMessage = adapter.getVerifyError()
                if (warningMessage.isNotEmpty()) {
                    adapter.warning("Verification failed: $warningMessage")
                    continue
                }
                try {
                    val unit = adapter.initBidding(adType.toFlag(), data, size)
                    if (unit != null) items += unit
                } catch (ex: NotImplementedError) {
                    // Bidding waterfall does not implemented
                    logMessage("[${data.net}] Bidding not implemented")
                } catch (ex: Throwable) {
                    ErrorLogger.e("${adType.name}\t[${data.net}] $ex")
                }
            }
        }
        biddingController = BiddingManager(adType, this, items)
        // Sort to most expensive first
        biddingController.bidItems.sortWith(biddingController)
        logMessage("Init Bidding ${items.size} networks")
        var minLevel = 0
        var maxLevel = 0
        val waterfallItems = ArrayList<MediationInfoData>()
        if (parent.settingsData.actual) {
            var lastNetworkName: String? = null
            for (index in waterfallData) {
                try {
                    if (index > adapters.lastIndex) continue
                    val data = adapters[index] ?: continue
                    val adapter = MediationAdapterRegistry.getAdapter(data.net)
                    if (adapter == null) {
                        continue
                    }
                    val warningMessage = adapter.getVerifyError(waterfallData.size < 8)
                    if (warningMessage.isNotEmpty()) {
                        adapter.warning("Verification failed: $warningMessage")
                        continue
                    }
                    // Repeats of the same network in a row collapse into one entry, except for
                    // PSVTarget and SuperAwesome. The later entry replaces the earlier one but
                    // keeps the higher lvl. For example, an entry at lvl 7 followed by the same
                    // network at lvl 3 leaves one entry at lvl 7.
                    if (lastNetworkName == data.net &&
                        data.net != "PSVTarget" &&
                        data.net != "SuperAwesome"
                    ) {
                        // last() cannot throw here, because lastNetworkName is set only after an
                        // entry has been added.
                        val lastNet = waterfallItems.last()
                        logMessage("Skipping a repetition of the same net in a row in a waterfall: ${lastNet.identifier}")
                        // Select max priority networks
                        waterfallItems[waterfallItems.lastIndex] = data
                        if (lastNet.lvl > data.lvl) data.lvl = lastNet.lvl
                        continue
                    }
                    // Networks already covered by a bidding unit stay out of the waterfall, so no
                    // network is requested both ways.
                    if (items.containsNetwork(data.net)) continue
                    maxLevel = kotlin.math.max(maxLevel, data.lvl)
                    // minLevel starts at 0, so it only drops for negative levels. Levels 3 and 5
                    // give min 0 and max 5.
                    minLevel = kotlin.math.min(minLevel, data.lvl)
                    waterfallItems += data
                    lastNetworkName = data.net
                } catch (ex: Throwable) {
                    ErrorLogger.e("Catch :" + ex.javaClass.name, ex)
                }
            }
        }
        // A waterfall with fewer than 8 entries gets a single level: maxLevel collapses to
        // minLevel.
        if (waterfallData.size < 8) maxLevel = minLevel
        waterfallController = BannerDisplay(adType, this, waterfallItems, maxLevel, minLevel)
        logMessage("Init Waterfall ${waterfallItems.size} networks")
    }

    /**
     * Dispatches the agent status to the parent.
     */
    fun dispatchStatus(agent: AdStatusHandler) = parent.dispatchStatus(agent)

    /**
     * The controller performs all actions with bidding.
     */
    fun getBiddingController() = biddingController

    /**
     * Called when loading ends without a ready ad.
     */
    open fun onLoadError(reason: String) {
        // When last-page content exists, a load error is reported to listeners as loaded, because
        // that content can still be shown.
        if (parent.lastPageAdContent == null) {
            // The failure event fires only from status 0, so repeated errors within one request
            // are not reported again.
            if (loadStatus == 0) {
                loadStatus = 2
                var node = parent.onAdLoadEvent.root
                while (node != null) {
                    // The next node is read before the callback runs, so the walk does not depend
                    // on the current node afterwards.
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, reason)
                    } catch (ex: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", ex)
                    }
                    node = next
                }
            }
        } else if (loadStatus != 1) {
            loadStatus = 1
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdLoaded(adType)
                } catch (ex: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", ex)
                }
                node = next
            }
        }
        // Start auto retry request, loading mode 5 is manual
        if (CAS.settings.loadingMode != 5) {
            // The retry holds the manager weakly, so a pending job does not keep it alive.
            // Cancelling the old job first keeps at most one retry pending.
            val weakThis = WeakReference(this)
            requestJob?.cancel()
            requestJob = CASHandler.post(PrefsStore.defaultRetryDelay(), LoadRunnable(weakThis))
        }
    }

    /**
     * The current ad type associated with the controller.
     */
    fun getAdType() = adType

    /**
     * The controller performs all actions with waterfall requests.
     */
    fun getWaterfallController() = waterfallController

    /**
     * Last Activity that was requested to display ad.
     */
    fun getContextRef() = contextRef

    /**
     * True if ad representation should not be shown since the interval of impressions has not yet passed.
     * Only for interstitial ads.
     */
    val isInterstitialLimited: Boolean
        get() {
            if (adType == AdType.Interstitial) {
                val interval = CAS.settings.interstitialInterval
                if (interval > 0) {
                    // lastInterstitialCloseTime is compared as milliseconds. With an interval of 30, showing
                    // stays limited until 30000 ms after that value.
                    return interval * 1_000L + MediationAdapterRegistry.lastInterstitialCloseTime.get() > System.currentTimeMillis()
                }
            }
            return false
        }

    /**
     * Return to the idle state after a bidding win and start the waterfall request
     * with the bidding price as floor.
     */
    fun resumeBidding() {
        // Only state 4 (bidding won) is reset. A call made in any other state keeps its state.
        if (state == 4) state = STATE_IDLE
        startWaterfall()
    }

    /**
     * Return to the idle state after a bidding win and fire the loaded event.
     */
    fun resumeWaterfall() {
        if (state == 4) state = STATE_IDLE
        notifyLoaded()
    }

    /**
     * Start request waterfall with current bid floor from bidding.
     */
    fun startWaterfall() {
        val biddingPrice = biddingController.winningCpm
        waterfallController.floor = biddingPrice
        // State 3 marks a waterfall run whose floor is the current bidding price.
        state = 3
        waterfallController.startRequest()
    }

    /**
     * Evaluates the current status of the manager to centralize responsiveness.
     */
    fun checkReadiness() {
        if (CAS.settings.loadingMode == 5) {
            // In manual mode an impression ends readiness. Status 3 makes getShowError demand a
            // new load.
            loadStatus = 3
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, "Impression done. Please use Load Ad again.")
                } catch (ex: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", ex)
                }
                node = next
            }
        } else {
            val bidAgent = biddingController.winningUnit
            if (bidAgent?.getAgent() == null &&
                parent.lastPageAdContent == null &&
                waterfallController.findReadyAgent() == null
            ) {
                loadStatus = 2
                var node = parent.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, "Ads are loading")
                    } catch (ex: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", ex)
                    }
                    node = next
                }
            }
            // If we called show but ads are not ready then need begin request.
            if (state == STATE_IDLE) requestAd()
        }
    }

    /**
     * Fire the event By setting the "Loaded" status if has not been done.
     */
    open fun notifyLoaded() {
        // A successful load cancels any scheduled retry.
        requestJob?.cancel()
        requestJob = null
        if (loadStatus != 1) {
            loadStatus = 1
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdLoaded(adType)
                } catch (ex: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", ex)
                }
                node = next
            }
        }
    }

    /**
     * It is evaluating whether to show an ad from bidding or from a waterfall.
     */
    fun resolveBidding() {
        val biddingPrice = biddingController.winningCpm
        val bestAgent = waterfallController.findReadyAgent()
        // -5.0 sits below any real price, so any non-negative bid beats an empty waterfall.
        val waterfallPrice = if (bestAgent != null) bestAgent.getCpm() else -5.0
        // A negative bidding price means no bid, so the waterfall result decides the outcome.
        if (biddingPrice < 0.0 || biddingPrice < waterfallPrice) {
            biddingController.notifyBidLose(waterfallPrice)
            state = STATE_IDLE
            // Waterfall wins with price
            if (bestAgent != null) {
                logMessage("Bidding Loss with price: $biddingPrice waterfall: $waterfallPrice")
                notifyLoaded()
            } else {
                logMessage("Bidding and Waterfall No Fill")
                onLoadError("No Fill")
            }
            return
        }
        logMessage("Bidding wins with price $biddingPrice waterfall: $waterfallPrice")
        state = 4
        // With no ready waterfall ad, the win price comes from findCpmBelow. Otherwise it is the
        // waterfall price plus 10% of the gap: a bid of 2.0 over a waterfall of 1.0 reports 1.1.
        if (waterfallPrice < 0) biddingController.notifyBidWin(waterfallController.findCpmBelow(biddingPrice)) else  // Earn from second price
            // Increase dif between bid price and waterfall price
            biddingController.notifyBidWin(waterfallPrice + (biddingPrice - waterfallPrice) * 0.1)
    }

    /**
     * Starts the loading process or calls the no fill callback.
     */
    fun requestAd() {
        // Every request first drops a pending retry so two loads never overlap.
        requestJob?.cancel()
        requestJob = null
        // A disabled manager reports failure without changing state.
        if (!parent.isEnabled(adType)) {
            logWarning("Request was rejected due to a disabled manager.")
            loadStatus = 2
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, "Manager is disabled")
                } catch (ex: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", ex)
                }
                node = next
            }
            return
        }
        // Resetting to 0 lets this request fire its own loaded or failed event.
        loadStatus = 0
        when (state) {
            STATE_IDLE -> {
                // If not network initialed then wait request for init complete
                if (waterfallController.safeNetData.isEmpty() &&
                    biddingController.bidItems.isEmpty()
                ) {
                    // With no networks at all, the manager parks in state 5. Further calls in that
                    // state only report No Fill.
                    state = 5
                    logMessage("The request is pending until the initialization is complete.")
                    onLoadError("No Fill")
                    return
                }
                startLoading()
            }
            5 -> {
                onLoadError("No Fill")
            }
            else -> logWarning("Request Ad called but current state is $state")
        }
    }

    /**
     * Request ads again unless the loading mode is manual.
     */
    open fun retryRequest() {
        if (CAS.settings.loadingMode != 5) requestAd()
    }

    private fun logSkippedShow(reason: String) {
        // Skipped shows go to analytics only when bit 2 of collectLvl is set.
        if ((parent.settingsData.collectLvl and 2) == 2) {
            CASAnalytics.logError(adType.name, "ShowSkipped", reason)
        }
    }

    /**
     * Requests ads when the given manager waits for initialization
     * or the loading mode is not manual.
     */
    open fun onManagerReady(changed: MediationManager2) {
        // Runs when the changed manager is parked waiting for init, or whenever loading is
        // automatic.
        if (changed.state == 5 || CAS.settings.loadingMode != 5) requestAd()
    }

    /**
     * Warning debug message that formatted like
     * "[AdType] Message".
     *
     * Unique Console Filter [CAS]
     */
    fun logWarning(message: String) {
        ErrorLogger.w("${getName()} $message")
    }

    /**
     * Start loading a waterfall or bidding wins from current status.
     */
    fun startLoading() {
        // A valid waterfall level runs the waterfall first. Otherwise bidding starts with the
        // ready waterfall price (or 0.0) as the price to beat.
        if (waterfallController.isLevelValid()) {
            state = 1
            waterfallController.startRequest()
        } else {
            state = 2
            val bestAgent = waterfallController.findReadyAgent()
            // Finds higher price than that already won by the waterfall
            biddingController.startBidRequest(if (bestAgent != null) bestAgent.getCpm() else 0.0)
        }
    }

    /**
     * Selects the best ready agent from bidding or the waterfall.
     * Returns `null` if no agent is ready.
     * @param fromBidding true to pass the selected waterfall agent to the waterfall controller.
     */
    fun selectAgent(fromBidding: Boolean): MediationAgent? {
        val bestAgent = waterfallController.findReadyAgent()
        // A bid ad is considered only while idle, and only when it beats the ready waterfall ad or
        // no waterfall ad is ready.
        if (state == STATE_IDLE) {
            // Check eCPM of displays
            val bidding = biddingController.winningCpm
            if (bestAgent == null || bestAgent.getCpm() < bidding) {
                // Return bid impression if win
                val bidAgent = biddingController.takeReadyAgent()
                // If no bid ad can be taken, the waterfall ad is still returned.
                if (bidAgent != null) return bidAgent
            }
        }
        if (bestAgent != null) {
            if (fromBidding) waterfallController.tryFreeAgent(bestAgent)
        }
        return bestAgent
    }

    /**
     * Returns the reason why an ad can't be shown, or an empty string.
     */
    fun getShowError(needLoaded: Boolean, checkInterval: Boolean): String {
        if (!parent.isEnabled(adType)) return "Manager is disabled!"
        // With last-page content available, an empty cache does not block showing.
        if (parent.lastPageAdContent == null) {
            // Check ad cached
            val bid = biddingController.winningUnit
            val bidAgent = bid?.getAgent()
            if ((bid == null || bidAgent == null || !bidAgent.isAdCached()) &&
                waterfallController.findReadyAgent() == null
            ) {
                // AdType is Rewarded and Premium Flow on
                if (adType == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
                    val interLayer = parent.getLayer(AdType.Interstitial)
                    if (interLayer != null) {
                        return interLayer.getShowError(true, false)
                    }
                    return "Inter not initialized"
                } else {
                    return "Ad not cached"
                }
            }
        }
        // Manual mode after an impression requires a new load before the next show.
        if (needLoaded && loadStatus == 3 &&
            CAS.settings.loadingMode == 5
        ) {
            return "Before showing, you need to load ads. " +
                    "Else you can use one of the automatic cache mode."
        }
        if (checkInterval && isInterstitialLimited) {
            return "The interval between impressions Ad has not yet passed."
        }
        return ""
    }

    open fun getName(): String = adType.name

    /**
     * Shows the best ready ad or reports why it can't be shown.
     * @param activity the Activity for launch a new UI.
     * @param listener Receive impression callback for display ad.
     * @param byInterval true to check the interval between impressions.
     */
    @WorkerThread
    fun showAd(activity: Activity?, listener: AdCallback?, byInterval: Boolean) {
        // The manager keeps the old Activity if the new one is null.
        if (activity != null) contextRef = WeakReference(activity)
        val presenter = FullscreenAdPresenter(this, listener)
        // These checks run before any agent is selected, so a refused show never takes a bid ad.
        if (FullscreenAdPresenter.isShowing()) {
            // Ad already displayed here need full stop
            presenter.notifyShowFailed("Ad already displayed.")
            logSkippedShow("Displayed:" + FullscreenAdPresenter.getCurrentNetwork())
            return
        }
        if (AdsServiceLocator.isPaused) {
            // Application is in pause state
            presenter.notifyShowFailed("Application paused")
            logSkippedShow("AppPaused")
            return
        }
        if (!parent.isEnabled(adType)) {
            presenter.notifyShowFailed("Manager is disabled!")
            return
        }
        if (byInterval && isInterstitialLimited) {
            // The interval between impressions Ad has not yet passed.
            presenter.notifyShowFailed("The interval between impressions Ad has not yet passed.")
            return
        }
        val ad = selectAgent(false)
        if (ad != null) {
            presenter.show(ad)
            return
        }
        if (adType == AdType.Rewarded &&
            CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        ) {
            if (parent.isEnabled(AdType.Interstitial)) {
                val adInter = parent.getLayer(AdType.Interstitial)
                if (adInter != null) {
                    // The interstitial layer is asked with byInterval false, so its interval limit
                    // does not block this fallback.
                    adInter.showAd(activity, listener, false)
                    return
                }
            }
        }
        // Last-page content is the final fallback, used only when neither real ad source is ready.
        val lastAdData = parent.lastPageAdContent
        if (lastAdData != null) {
            val lastAd = LastPageAdAgent(lastAdData, waterfallController)
            presenter.show(lastAd)
            return
        }
        logMessage("Show Failed. No Fill")
        presenter.notifyShowFailed("No Fill")
        FullscreenAdPresenter.runPendingActions()
        // The current state is appended, e.g. "NoFill0" for an idle manager.
        logSkippedShow("NoFill$state")
    }

    private fun ArrayList<BiddingUnit>.containsNetwork(network: String): Boolean {
        for (it in this) {
            if (it.getNetwork() == network)
                return true
        }
        // An AppLovin entry also counts as present when a MAX unit exists.
        if (network == "AppLovin") return containsNetwork("MAX")
        return false
    }

    /**
     * Log debug message that formatted like
     * "[AdType] Message".
     *
     * Unique Console Filter [CAS]
     */
    fun logMessage(message: String) {
        val fullMessage = getName() + ' ' + message
        ErrorLogger.d(fullMessage)
    }

    /**
     * Holds the manager weakly. run does nothing once it has been collected.
     */
    private class LoadRunnable(val reference: WeakReference<MediationManager2>) : Runnable {
        override fun run() {
            val manager = reference.get()
            manager?.requestAd()
        }
    }

    private companion object {
        const val STATE_IDLE = 0
    }
}
