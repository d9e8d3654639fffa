/*
 * Turns an InMobi load failure status into a call on the agent. Known codes get readable messages,
 * some with an extra numeric argument, and a repetitive load is reported as a loaded ad.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.InMobiAdRequestStatus

object InMobiErrorHandler {
    fun handleRequestFailure(
        agent: MediationAgent,
        status: InMobiAdRequestStatus?
    ) {
        // A null status falls through to the else branch, which passes a null message.
        when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> agent.onAdFailedToLoad("No Fill")
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> agent.onAdFailedToLoad(
                "The Ad Request cannot be done so frequently",
                5.0f
            )
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> agent.onAdFailedToLoad("Poor internet connection", 10.0f)
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED -> agent.onAdFailedToLoad("Is not GDPR compliant", 5.0f)
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> agent.onAdLoaded()
            else -> agent.onAdFailedToLoad(status?.message)
        }
    }
}
