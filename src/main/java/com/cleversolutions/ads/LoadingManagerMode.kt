package com.cleversolutions.ads

/**
 * Ad loading mode; AdsSettings.loadingMode holds its ordinal (5 = Manual: ads load only on request).
 */
enum class LoadingManagerMode {
    /**
     * Stored as an ordinal; new modes go after Manual so that 5 stays Manual.
     */
    FastestRequests, FastRequests, Optimal, HighPerformance, HighestPerformance, Manual
}
