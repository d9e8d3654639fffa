/*
 * Runs one bidding round for an ad type alongside a waterfall controller. startBidRequest posts a
 * BidRequestTask on the IO handler; onBidRequestDone sorts bidItems with this class's own
 * comparator, takes the top unit as winningUnit and starts the waterfall. The controller then
 * calls notifyBidWin or notifyBidLose, each posting a WinLossNotifier; when onWinNoticeDone sees
 * the current notice, it loads any winner, and the agent's onLoaded or onFailedToLoad callbacks
 * resume the waterfall or re-pick a cached unit and resume bidding. requestTask and noticeTask
 * each allow one task in flight, and results from any other task instance are ignored with a
 * warning.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.mediation.BannerManager
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.MediationListener
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.RequestTimeoutJob

internal class BiddingManager(
    val adType: AdType,
    val controller: MediationManager2,
    val bidItems: MutableList<BiddingUnit>
) : Comparator<BiddingUnit>, MediationLogger, MediationListener {

    /**
     * Bound to the loading agent in loadUnit and cancelled in onLoaded, onFailedToLoad and the
     * loadUnit failure path, so no outcome leaves the timer running.
     */
    private val loadTimeout = RequestTimeoutJob()
    /**
     * Non-null while a win or loss notice is pending; new notices are refused until
     * onWinNoticeDone or clearNoticeTask is called with this same instance.
     */
    private var noticeTask: WinLossNotifier? = null
    /**
     * Cleared only by onBidRequestDone for the matching instance, so a lost callback blocks all
     * later bid requests.
     */
    private var requestTask: BidRequestTask? = null

    /**
     * Set from bidItems[0] after a filled request or a failed load, and cleared by notifyBidLose
     * and takeReadyAgent.
     */
    var winningUnit: BiddingUnit? = null
        private set

    /**
     * Falls back to -4.0 without a winner, which sits below any non-negative cpm.
     */
    val winningCpm: Double
        get() = winningUnit?.cpm ?: -4.0

    /**
     * Called from onLoaded; posts a notice carrying the winner with the flag false, price 0.0 and
     * code 102, or only warns if another notice is still pending.
     */
    private fun sendLosesOtherBid() {
        if (noticeTask != null) {
            logWarning("Send Loses Other bid called but previously task not completed")
            return
        }
        noticeTask = WinLossNotifier(this, winningUnit, false, 0.0, 102)
        CASHandler.postIO(noticeTask!!)
    }

    /**
     * On hand-out, the winner is cleared, its bid reset and its agent detached, so the same agent
     * cannot be returned twice.
     */
    fun takeReadyAgent(): MediationAgent? {
        val unit = winningUnit
        if (unit != null) {
            val agent = unit.agent
            if (agent != null) {
                // Offline with an agent that may not show offline, it returns null and keeps the
                // winner for a later call.
                if (!CASHandler.isNetworkConnected() && !agent.isShowWithoutNetwork) {
                    agent.log("Ready but show are not allowed without network connection")
                } else {
                    winningUnit = null
                    unit.resetBid()
                    unit.agent = null
                    return agent
                }
            }
        }
        return null
    }

    //region Implemented callbacks

    override val context: Context?
        get() = controller.getContextRef().get()

    @WorkerThread
    override fun onFailedToLoad(agent: MediationAgent) {
        loadTimeout.cancel()
        // In this branch the agent's load listener becomes the winning unit instead of this
        // manager; otherwise the listener is dropped.
        if (agent.currStatus == 2) {
            // Timeout
            winningUnit?.apply {
                onRequestTimeout()
                controller.dispatchStatus(this)
            }
            agent.loadListener = winningUnit
        } else {
            agent.loadListener = null
            winningUnit?.apply {
                onRequestFailed(360000L, 3)
                controller.dispatchStatus(this)
            }
        }
        bidItems.sortWith(this)
        // Requires a non-empty bidItems; since the comparator ranks cached idle units first, index
        // 0 is cached whenever such a unit exists.
        winningUnit = if (bidItems[0].isAdCached) bidItems[0] else null
        controller.resumeBidding()
    }

    @WorkerThread
    override fun onLoaded(agent: MediationAgent) {
        // Posts the notice for the loaded winner before handing control back to the waterfall.
        loadTimeout.cancel()
        sendLosesOtherBid()
        controller.resumeWaterfall()
    }

    @WorkerThread
    fun onBidRequestDone(task: BidRequestTask) {
        // Only the task stored by startBidRequest counts; on a filled result the top-ranked unit's
        // status is dispatched and it becomes the winner, otherwise the winner is null, and the
        // waterfall starts either way.
        if (task == requestTask) {
            requestTask = null
            winningUnit = if (task.isFilled) {
                bidItems.sortWith(this)
                controller.dispatchStatus(bidItems[0])
                bidItems[0]
            } else null
            controller.startWaterfall()
        } else logWarning("Bidding request done Task mismatch")
    }

    @WorkerThread
    fun notifyBidWin(lastPrice: Double) {
        if (noticeTask != null) {
            logWarning("Bidding Wins Waterfall called but previously task not completed")
            return
        }
        noticeTask = WinLossNotifier(this, winningUnit, true, lastPrice, 102)
        CASHandler.postIO(noticeTask!!)
    }

    @WorkerThread
    fun startBidRequest(floorECPM: Double) {
        if (requestTask == null) {
            logMessage("Start request with floor: $floorECPM")
            requestTask = BidRequestTask(this, floorECPM)
            CASHandler.postIO(requestTask!!)
        } else
            logWarning("Start new Bidding Requests but previously are not complete")
    }

    @WorkerThread
    fun notifyBidLose(lastPrice: Double) {
        if (noticeTask != null) {
            logWarning("Bidding Loses Waterfall called but previously task not completed")
            return
        }
        // The winner is cleared first, so when this notice completes onWinNoticeDone has nothing
        // to load; the notice uses code 103.
        winningUnit = null
        noticeTask = WinLossNotifier(this, null, false, lastPrice, 103)
        CASHandler.postIO(noticeTask!!)
    }

    @WorkerThread
    fun onWinNoticeDone(task: WinLossNotifier) {
        if (task == noticeTask) {
            logBidding("Bidding Win notice complete", winningUnit?.network ?: "", true)
            noticeTask = null
            winningUnit?.let { loadUnit(it) }
        } else logWarning("Bidding Win notice done Task mismatch")
    }

    fun logNetworkWarning(message: String, network: String) {
        ErrorLogger.w(formatLog(message, network))
    }

    fun clearNoticeTask(task: WinLossNotifier) {
        // Frees the slot without loading; a call with any other instance has no effect.
        if (task == noticeTask) noticeTask = null
    }

    /**
     * Logs the bid progress of a network: 1 bid sent, 2 bid received, 3 win notice sent, 4 loss
     * notice sent.
     */
    fun logProgress(progress: Int, network: String) {
        // Always verbose, so outside debug mode nothing is written.
        logBidding("Progress $progress", network, true)
    }

    /**
     * A banner agent takes the size of this layer's views, as waterfall agents do.
     */
    fun bindSize(agent: MediationAgent) {
        // Acts only when the controller is a BannerManager and the agent a MediationBannerAgent;
        // otherwise returns without change.
        val size = (controller as? BannerManager)?.size ?: return
        (agent as? MediationBannerAgent)?.apply { setSize(size); validateSize() }
    }

    @WorkerThread
    private fun loadUnit(unit: BiddingUnit) {
        try {
            val agent = unit.agent ?: unit.initAgent().also { unit.agent = it }
            unit.initAgent(agent, this)
            agent.loadListener = this
            if (agent.isAdCached) {
                // Ad already loaded
                logBidding("Ad content already loaded", unit.network, true)
                onLoaded(agent)
            } else {
                logBidding("Begin load Ad content", unit.network, true)
                loadTimeout.bindUnit(agent)
                loadTimeout.scheduleTimeout()
            }
        } catch (ex: Throwable) {
            logNetworkWarning("Load content failed: $ex", unit.network)
            loadTimeout.cancel()
            unit.onRequestFailed(360000L, 3)
            controller.dispatchStatus(unit)
            bidItems.sortWith(this)
            winningUnit = if (bidItems[0].isAdCached) bidItems[0] else null
            controller.resumeBidding()
        }
    }

    //endregion
    //region Comparator

    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        // A unit counts as ready only with a cached ad and status 0; a ready unit sorts before one
        // that is not.
        val bidA = o1.isAdCached && o1.currStatus == 0
        val bidB = o2.isAdCached && o2.currStatus == 0
        if (!bidA || !bidB) {
            if (bidA) return -1
            else if (bidB) return 1
        }
        // Otherwise higher lastPrice sorts first: prices 2.0 and 3.0 give 3.0.compareTo(2.0) = 1,
        // so the 3.0 unit comes first.
        return o2.lastPrice.compareTo(o1.lastPrice)
    }

    //endregion
    //region Implement MediationLogger

    override fun logAgent(agent: MediationAgent) {
        // Nothing
    }

    override fun logWarning(message: String) {
        ErrorLogger.w(formatLog(message, null))
    }

    override fun logMessage(message: String, verbose: Boolean) {
        logBidding(message, null, verbose)
    }

    /**
     * In debug mode verbose goes to Log.v only and non-verbose to Log.d plus the logger sink;
     * outside debug mode only non-verbose messages reach the sink.
     */
    fun logBidding(message: String, network: String?, verbose: Boolean) {
        if (MediationAdapterRegistry.isDebugMode) {
            val format = formatLog(message, network)
            if (verbose) Log.v("CAS", format)
            else {
                Log.d("CAS", format)
                MediationAdapterRegistry.logger?.append(format)
            }
        } else if (!verbose) {
            MediationAdapterRegistry.logger?.append(formatLog(message, network))
        }
    }

    private fun formatLog(message: String, network: String?): String {
        val prefix = controller.getName()
        // With controller name P and network N, "msg" becomes "P Bidding | [N] msg"; null or empty
        // network drops the brackets.
        return if (network.isNullOrEmpty()) "$prefix Bidding | $message"
        else "$prefix Bidding | [$network] $message"
    }

    fun logBidEvent(price: Int, network: String) {
        // Sends only when consent is not true, analytics collection is on and bit 4 of collectLvl
        // is set: collectLvl 5 passes, 3 returns early.
        if (MediationAdapterRegistry.consent != true
            && CAS.settings.analyticsCollectionEnabled
        ) {
            val settings = controller.parent.settingsData
            // Collection level bit 4 enables bid events
            if ((settings.collectLvl and 4) != 4) return
            CASAnalytics.log("cas_bid", Bundle().apply {
                putInt("ad", controller.getAdType().ordinal)
                putInt("bid", price)
                putString("net", network)
                if (!settings.waterfallName.isNullOrEmpty()) {
                    putString("waterfall", settings.waterfallName)
                }
            })
        }
    }

    //endregion
}
