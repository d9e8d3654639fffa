package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAdapter

/**
 * Adapter of a network that has no implementation in this build: it never initializes.
 */
internal class NoOpAdapter(net: String) : MediationAdapter(net) {

    override fun initMain() {
        // Reports a failed initialization at once with the message "Not supported".
        onInitialized(false, "Not supported")
    }

    override fun getVersionAndVerify() = ""
}
