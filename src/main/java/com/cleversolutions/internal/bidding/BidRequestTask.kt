/*
 * Requests bids from the manager's bidItems one unit at a time and raises a floor price as bids
 * arrive. run() moves index forward and skips units that are already cached, still delayed, priced
 * well below the floor, or whose adapter is missing or unusable. It returns as soon as it starts
 * one bid. The bid callbacks post this task again so the loop continues with the next unit. If an
 * adapter still needs initializing, index is stepped back and the loop resumes from
 * onMediationInitialized, and manager.onBidRequestDone is called once every unit has been passed.
 */
package com.cleversolutions.internal.bidding

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsServiceLocator
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.RequestTimeoutJob
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode

internal class BidRequestTask(
    val manager: BiddingManager,
    floorPrice: Double
) : Runnable, MediationInitListener {

    /**
     * After get(index++) this is one past the unit being requested, which is why BidAction reads
     * index - 1.
     */
    private var index = 0
    var floorPrice = floorPrice
        private set
    /**
     * The floor is truncated to two decimals, so 1.239 becomes "1.23". Building the BigDecimal
     * from toString() uses the double's short decimal form rather than its exact binary value.
     */
    private var floorStr = BigDecimal(floorPrice.toString())
        .setScale(2, RoundingMode.DOWN).toPlainString()
    /**
     * Set when a unit is already cached or a bid succeeds, and never cleared by this class.
     */
    var isFilled = false
        private set
    /**
     * Bound to the unit whose bid was started on the calling thread, and the callbacks use
     * isBoundTo to decide whether a reply should resume run().
     */
    private val tracker = RequestTimeoutJob()

    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // index was stepped back before initialization, so this repost retries the same unit.
        CASHandler.post(this)
    }

    /**
     * This runs later on the IO thread, so it finds the unit again from index instead of capturing
     * it.
     */
    private inner class BidAction : () -> Unit {
        override fun invoke() {
            bidNextUnit()
        }

        fun bidNextUnit() {
            val currentIndex = index - 1
            // Guards against index having moved out of range; for example, index 0 gives -1, which
            // only logs.
            if (currentIndex > -1 && currentIndex < manager.bidItems.size) {
                val unit = manager.bidItems[currentIndex]
                manager.logProgress(1, unit.network)
                unit.runCatching {
                    val context = AdsServiceLocator.contextProvider.context
                    // Test mode is 1 only when consent is explicitly true; null or false
                    // gives 0.
                    val testMode = if (MediationAdapterRegistry.consent == true) 1 else 0
                    bid(context, testMode, CAS.settings, floorStr)
                }.onFailure {
                    // A throw from bid() is reported through the unit's own failure path with the
                    // same 360000L value used elsewhere in this class.
                    unit.onBidRequestFailed(BiddingError("$it"), null, 360000L)
                }
            } else {
                manager.logMessage("Internal error on try request wrong index $currentIndex but pool size ${manager.bidItems.size}")
            }
        }
    }

    private val bidAction: () -> Unit = BidAction()

    @WorkerThread
    override fun run() {
        while (index < manager.bidItems.size) {
            // The tracker is cleared before each candidate, so a binding from the previous unit
            // does not carry over.
            tracker.cancel()
            // When validateOrPost returns false, run() ends and resumes later from the same index.
            if (!CASHandler.validateOrPost(this)) {
                manager.logMessage("Request was postponed.", true)
                return
            }

            var unit: BiddingUnit? = null
            try {
                unit = manager.bidItems.get(index++)

                if (unit.isAdCached) {
                    manager.logBidding("Bid already filled", unit.network, true)
                    // A cached ad raises the floor to its cpm, so later units bid against it.
                    updateFloor(unit.cpm)
                    isFilled = true
                    continue
                }
                if (!unit.isRequestAllowed()) {
                    manager.logBidding("The delay before request has not yet passed.", unit.network, true)
                    continue
                }
                // Skip if price much lower than floor price
                if (index > 1 && unit.lastPrice > 0.0 && unit.lastPrice * 1.2 < floorPrice) {
                    manager.logBidding("Skipped with floor: $floorPrice", unit.network, true)
                    continue
                }

                val adapter = MediationAdapterRegistry.getAdapter(unit.network)
                // A unit with no registered adapter is skipped without logging.
                if (adapter == null) continue

                when (adapter.state) {
                    0 -> {
                        manager.logBidding("Begin request", unit.network,true)

                        // The unit holds this task only through a WeakReference.
                        unit.setListener(WeakReference(this))

                        tracker.bindUnit(unit)
                        postBidUnit(unit)

                        if (unit.callBidFromIOThread) {
                            // On this path no timeout is scheduled and the tracker stays bound, so
                            // a reply from this unit still resumes the loop.
                            CASHandler.postIO(InvokeRunnable(bidAction))
                        } else {
                            tracker.scheduleTimeout()
                            unit.runCatching {
                                val context = AdsServiceLocator.contextProvider.context
                                val testMode = if (MediationAdapterRegistry.consent == true) 1 else 0
                                bid(context, testMode, CAS.settings, floorStr)
                            }.onFailure {
                                unit.onBidRequestFailed(BiddingError("$it"), null, 360000L)
                            }
                        }
                        // Only one bid is started per pass, and onBidSuccess or onBidFailed
                        // continues the loop.
                        return
                    }

                    1, 4 -> {
                        // The index is stepped back so that the same unit is tried again. The
                        // listener is subscribed before initialize() is called.
                        index--
                        adapter.subscribeOnInit(this)
                        adapter.initialize()
                        return
                    }

                    else ->
                        manager.logBidding("Skipped. Not initialized: " + adapter.getErrorMessage(), unit.network,true)
                }
            } catch (ex: Throwable) {
                // An exception thrown before a unit is fetched is ignored and the loop goes on.
                // Once a unit is fetched, the exception is reported against that unit and run()
                // stops.
                if (unit != null) {
                    unit.onBidRequestFailed(BiddingError("$ex"), null, 360000L)
                    return
                }
            }
        }
        // This is reached only after every unit has been passed over or was already cached.
        manager.onBidRequestDone(this)
    }

    private fun updateFloor(requestPrice: Double) {
        // The floor only ever rises, and floorStr is kept in step with it.
        if (floorPrice < requestPrice) {
            floorPrice = requestPrice
            floorStr = BigDecimal(floorPrice.toString())
                .setScale(2, RoundingMode.DOWN).toPlainString()
        }
    }

    fun postBidUnit(bidding: BiddingUnit) {
        CASHandler.post {
            // Status is always dispatched through CASHandler.
            manager.controller.dispatchStatus(bidding)
        }
    }

    fun onBidSuccess(bidding: BiddingUnit) {
        isFilled = true
        val requestedPrice = bidding.cpm
        updateFloor(requestedPrice)

        // Only the bound unit resumes the loop. A reply that arrives after the binding was cleared
        // still raises the floor and dispatches its status.
        val bidStatus = if (tracker.isBoundTo(bidding)) {
            tracker.cancel()
            CASHandler.post(this) // Invoke request of next
            "Bid success in ${bidding.lastResponseTime} millis: $requestedPrice"
        } else {
            "Bid success after timeout: $requestedPrice"
        }

        if (bidding.demandSource == bidding.network) {
            manager.logBidding(bidStatus, bidding.network, false)
        } else {
            manager.logBidding("$bidStatus from ${bidding.demandSource}",bidding.network, false)
        }
        if (NetworkHelper.isDebugMode) {
            val bidData = bidding.bid?.obj
            if (bidData != null && bidData.length() != 0)
                manager.logBidding(bidData.toString(), bidding.network, true)
        }

        // Progress step 2 is logged only for units that bid on the IO thread.
        if (bidding.callBidFromIOThread)
            manager.logProgress(2, bidding.network)

        postBidUnit(bidding)
    }

    fun onBidFailed(bidding: BiddingUnit, error: BiddingError) {
        manager.logBidding("Bid failed: ${error.message} Code:${error.code}", bidding.network, true)
        if (NetworkHelper.isDebugMode) {
            val response = error.response
            if (response != null)
                manager.logBidding(response.toString(), bidding.network, true)
        }

        postBidUnit(bidding)

        // As with success, only a failure from the bound unit moves the loop to the next unit.
        if (tracker.isBoundTo(bidding)) {
            tracker.cancel()
            CASHandler.post(this) // Invoke request of next
        }
    }
}
