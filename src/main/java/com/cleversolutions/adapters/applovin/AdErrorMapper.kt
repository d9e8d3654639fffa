/*
 * Reports an AppLovin load error code to the given agent as a failure message and, for some codes,
 * a delay in seconds before the next load attempt.
 */
package com.cleversolutions.adapters.applovin

import com.cleversolutions.ads.mediation.MediationAgent

internal object AdErrorMapper {

    fun reportLoadError(agent: MediationAgent, errorCode: Int) {
        when (errorCode) {
            // No fill asks for a 60 second reload delay and the configuration errors below ask for
            // 120; network, timeout and unknown codes pass no delay.
            204 -> agent.onAdFailedToLoad("No Fill", 60F)
            -1009 -> agent.onAdFailedToLoad("No net")
            -1001 -> agent.onAdFailedToLoad("Fetch ad timeout")
            -800 -> agent.onAdFailedToLoad(
                "Invalid response or wrong OS", 120F
            )
            -22 -> agent.onAdFailedToLoad(
                "SDK Disabled", 120F
            )
            -7 -> agent.onAdFailedToLoad(
                "Invalid Zone", 120F
            )
            -900 -> agent.onAdFailedToLoad(
                "Invalid URL", 120F
            )
            else -> agent.onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
        }
    }
}
