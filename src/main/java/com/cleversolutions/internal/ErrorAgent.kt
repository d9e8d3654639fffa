package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Fills a waterfall slot whose agent could not be created; its status (5 no adapter, 6 init
 * error) blocks requests until the slot is retried.
 */
internal class ErrorAgent(idx: Int, status: Int, message: String?) : MediationAgent() {

    init {
        index = idx
        currStatus = status
        // A null message becomes empty, so requestAd always reports a string.
        this.message = message ?: ""
    }

    override fun requestAd() {
        // Fails every request at once with the stored message.
        onAdFailedToLoad(message)
    }

    // Never cached, so never shown.
    override fun showAd() {}

    override fun getVersionInfo() = ""
}
