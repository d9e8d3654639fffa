/*
 * Receives either the parsed JSON reply of a notice request or its error.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)

    fun onBidError(error: BiddingError)
}
