package com.cleversolutions.ads.platforms

/**
 * Hears the agents' status changes as JSON, implemented on Unity's side.
 */
interface CASBridgeStatusListener {
    /**
     * One call per status change; data holds that change as JSON text.
     */
    fun onAdStatusChanged(data: String)
}
