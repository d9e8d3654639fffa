package com.cleversolutions.ads

/**
 * Load error of a banner or app-open ad. Codes: 1 not initialized or placement disabled, 3 no fill
 * or the ad ended, 101 size changed.
 */
class AdError(val code: Int, val message: String)
