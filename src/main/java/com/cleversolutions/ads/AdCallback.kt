package com.cleversolutions.ads

/**
 * Content callbacks of one shown ad.
 */
interface AdCallback {
    /**
     * ad is the unit that served this impression, e.g. its network and cpm.
     */
    fun onShown(ad: AdStatusHandler)

    fun onShowFailed(message: String)

    fun onClicked()

    /**
     * The rewarded ad was watched to the end, or the interstitial closed.
     */
    fun onComplete()

    fun onClosed()
}
