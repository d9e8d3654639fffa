/*
 * Tracks a request unit's status code and a time gate for its next request. beginRequest,
 * onRequestTimeout, onRequestFailed and onRequestSuccess set currStatus and lastRequestTime, and
 * isRequestAllowed reads both. A lastRequestTime in the future blocks requests and makes
 * lastResponseTime negative until that moment passes.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.internal.PrefsStore
import kotlin.math.min

abstract class AdRequestUnit {

    var currStatus = 0
    private var lastRequestTime = 0L
    private var retryDelay = PrefsStore.defaultRetryDelay()

    /** The status as AdStatusHandler reports it. */
    fun getStatus(): String = currStatus.toString()

    /** Status 8 leaves the unit out of requests; toggling again makes it idle. */
    fun toggleIgnoreMode() {
        currStatus = if (currStatus == 8) 0 else 8
    }

    open fun beginRequest() {
        currStatus = 1
        lastRequestTime = System.currentTimeMillis()
    }

    open fun onRequestTimeout() {
        currStatus = 2
        // Blocks requests for three times the current retryDelay.
        lastRequestTime = System.currentTimeMillis() + retryDelay * 3
    }

    val lastResponseTime: Long
        get() {
            // Returns 0 before any request or after a reset to 0.
            return if (lastRequestTime > 0L) {
                System.currentTimeMillis() - lastRequestTime
            } else 0L
        }

    open fun isRequestAllowed(): Boolean {
        currStatus.let { status ->
            return status != 8
                    && status != 5 && status != 6 && status != 7
                    && lastRequestTime < System.currentTimeMillis()
        }
    }

    /**
     * Negative duration uses the backoff, growing 20% per failure up to 300000: 10000 becomes
     * 12000, then 14400. Positive duration is used as given; zero resets the unit to idle.
     */
    open fun onRequestFailed(duration: Long, status: Int) {
        when {
            // Has default delay
            duration < 0L -> {
                currStatus = status
                lastRequestTime = System.currentTimeMillis() + retryDelay
                retryDelay = min(retryDelay + retryDelay / 5, 300000L)
            }
            // Has error delay
            duration > 0L -> {
                currStatus = status
                lastRequestTime = System.currentTimeMillis() + duration
            }
            // No delay
            else -> {
                currStatus = 0
                lastRequestTime = 0L
            }
        }
    }

    open fun onRequestSuccess() {
        // Skip request limiter if loaded back from timeout
        if (currStatus == 2) {
            lastRequestTime = 0L
        }
        currStatus = 0
    }
}
