package com.cleversolutions.ads.mediation

/**
 * One SDK ad object driven by an agent.
 */
interface MediationBridge {
    fun disposeAd()

    /**
     * adMarkup may be null, so a bridge must handle a request without markup.
     */
    fun requestAd(adMarkup: String?)

    fun showAd()
}
