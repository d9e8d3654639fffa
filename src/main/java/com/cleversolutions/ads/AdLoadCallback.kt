package com.cleversolutions.ads

/**
 * Load events of a manager's fullscreen ad types.
 */
interface AdLoadCallback {
    /**
     * One listener hears both fullscreen types; type tells them apart.
     */
    fun onAdLoaded(type: AdType)

    fun onAdFailedToLoad(type: AdType, error: String)
}
