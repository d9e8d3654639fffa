/*
 * Callbacks an agent reports to when its load succeeds or fails.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

interface MediationListener {

    fun onLoaded(agent: MediationAgent)

    fun onFailedToLoad(agent: MediationAgent)
}
