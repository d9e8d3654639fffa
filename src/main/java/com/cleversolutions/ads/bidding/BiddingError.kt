package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * A failed bid or notice request: HTTP code (0 when there is none), message and error body.
 */
class BiddingError(val code: Int, var message: String, val response: JSONObject?) {
    /**
     * For failures that have no HTTP reply, such as a timeout or an exception.
     */
    constructor(message: String) : this(0, message, null)
}
