/*
 * Sends the win or loss notices that follow an auction. When winner is set, it computes a clearing
 * price from the other units and sends only a win notice to unit, and the manager hears back
 * through onWinNoticeDone once the unit replies. Otherwise the price becomes unit's cpm, or stays
 * the given price when unit is null. Every other cached item then gets a loss notice at that
 * price, and the task removes itself through clearNoticeTask.
 */
package com.cleversolutions.internal.bidding

import androidx.annotation.BinderThread
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import org.json.JSONObject

internal class WinLossNotifier(
    val manager: BiddingManager,
    private val unit: BiddingUnit?,
    private val winner: Boolean,
    private var price: Double,
    private val lossReason: Int
) : Runnable, BiddingResponseListener {

    @BinderThread
    override fun run() {
        // A negative price is clamped to zero before it is used as a starting point or as the loss
        // price.
        if (price < 0.0) price = 0.0
        val unit = unit
        if (unit != null) {
            if (winner) {
                for (item in manager.bidItems) {
                    // This sets the clearing price to the highest other cpm that lies below the
                    // winner's and above the current price. For example, with a winner at 2.0,
                    // others at 1.5 and 2.5, and a price of 0, the result is 1.5.
                    if (item != unit && price < item.cpm
                        && item.cpm < unit.cpm
                    ) {
                        price = item.cpm
                    }
                }
                // With no lower bid and a price of 0, a winner at 2.0 clears at 1.6.
                if (price < 0.00001)
                    price = unit.cpm * 0.8

                manager.logBidding("Send Win notice, clearing price: $price", unit.network,true)
                if (unit.callBidFromIOThread) {
                    val bid = unit.bid
                    if (bid != null && bid.waitWinLoseNotice)
                        manager.logProgress(3, unit.network)
                }
                unit.sendWinNotice(price, this)
                return
            }
            // Losing notices report the given unit's cpm as the price.
            price = unit.cpm
        }

        for (item in manager.bidItems) {
            try {
                // Each item has its own try, so one failing notice does not stop the rest.
                if (item != unit && item.isAdCached) {

                    manager.logBidding("Send Loss notice, clearing price: $price", item.network,true)
                    if (item.callBidFromIOThread) {
                        val bid = item.bid
                        if (bid != null && bid.waitWinLoseNotice)
                            manager.logProgress(4, item.network)
                    }
                    item.sendLossNotice(lossReason, price)
                }
            } catch (ex: Throwable) {
                manager.logNetworkWarning("Send Loss notice failed: $ex", item.network)
            }
        }
        manager.clearNoticeTask(this)
    }

    @BinderThread
    override fun onBidError(error: BiddingError) {
        // An error is handled the same way as a response, so the manager is notified either way.
        onBidResponse(JSONObject())
    }

    @BinderThread
    override fun onBidResponse(response: JSONObject) {
        // The manager is notified on CASHandler rather than on the thread that called back.
        CASHandler.post {
            manager.onWinNoticeDone(this)
        }
    }
}
