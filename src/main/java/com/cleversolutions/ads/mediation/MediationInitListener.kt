/*
 * Callback that is handed a MediationAdapter through onMediationInitialized.
 */
package com.cleversolutions.ads.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
