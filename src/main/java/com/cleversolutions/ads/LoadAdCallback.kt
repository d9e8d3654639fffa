package com.cleversolutions.ads

/**
 * Load events of one banner view or app-open ad.
 */
interface LoadAdCallback {
    fun onAdLoaded()

    /**
     * error.code tells why, as listed in AdError.
     */
    fun onAdFailedToLoad(error: AdError)
}
