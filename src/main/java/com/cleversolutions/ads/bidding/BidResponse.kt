package com.cleversolutions.ads.bidding

import com.cleversolutions.internal.bidding.NetworkHelper
import org.json.JSONObject

/**
 * One OpenRTB bid (obj) with its seat, bid response id and currency. Notice URLs have their macros
 * replaced.
 */
class BidResponse(
    val obj: JSONObject,
    val seatId: String,
    val bidId: String,
    val currency: String,
    priceBid: Double = obj.optDouble("price"),
    val adm: String = obj.optString("adm")
) {
    /**
     * Defaults to obj's price; a missing price gives NaN from optDouble.
     */
    val price: Double = priceBid

    val id: String get() = obj.optString("id")

    /**
     * The bid asks for a win or loss notice.
     */
    val waitWinLoseNotice: Boolean get() = obj.has("nurl") || obj.has("lurl")

    fun createWinNoticeUrl(price: Double) = url("nurl", price, 0)

    fun createBillingUrl(price: Double) = url("burl", price, 0)

    fun createLossNoticeUrl(reason: Int, price: Double) = url("lurl", price, reason)

    /**
     * Null when the key is absent or empty; win and billing notices pass reason 0.
     */
    private fun url(key: String, price: Double, reason: Int): String? =
        obj.optString(key).takeIf { it.isNotEmpty() }?.let { NetworkHelper.replaceMacros(it, price, reason, this) }
}
