package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent

/**
 * The app's handle to one initialized manager: loads and shows fullscreen ads, serves banner
 * views, and reports load and network status events.
 */
interface MediationManager {
    val managerID: String

    /**
     * The app's own ad shown when no network fills; null turns it off.
     */
    var lastPageAdContent: LastPageAdContent?

    val onAdLoadEvent: CASEvent<AdLoadCallback>

    val onStatusChanged: CASEvent<AdStatusListener>

    var bannerSize: AdSize

    /**
     * Flags (AdType.toFlag) of the enabled ad types.
     */
    val enabledAdTypes: Int
        get() = AdType.values().fold(0) { flags, type -> if (isEnabled(type)) flags or type.toFlag() else flags }

    val isDemoAdMode: Boolean

    val isFullscreenAdVisible: Boolean

    fun loadInterstitial()

    fun loadRewardedAd()

    /**
     * Kept for old callers; does the same as loadRewardedAd.
     */
    @Deprecated("Use loadRewardedAd", ReplaceWith("loadRewardedAd()"))
    fun loadRewardedVideo()

    @Deprecated("Banners are shown by CASBannerView")
    fun hideBanner()

    fun isValidCallback(type: AdType, callback: AdCallback): Boolean

    fun isAdReady(type: AdType): Boolean

    @Deprecated("Use showInterstitial or showRewardedAd")
    fun show(type: AdType)

    @Deprecated("Use showInterstitial or showRewardedAd")
    fun show(type: AdType, callback: AdCallback?)

    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    /**
     * Networks of the waterfall (or of bidding) for the type, with their status handlers in the same
     * order (null where no agent exists yet); banners need a size.
     */
    fun getInternalRef(type: AdType, withBidding: Boolean, size: AdSize?): Pair<List<MediationInfo>, List<AdStatusHandler?>>?

    /**
     * Network of the last shown ad of the type.
     */
    fun getLastActiveMediation(type: AdType): String

    /**
     * Reflected in enabledAdTypes, which is built from isEnabled.
     */
    fun setEnabled(type: AdType, enabled: Boolean)

    fun isEnabled(type: AdType): Boolean

    /**
     * Has the same order and length as getMediationStatus.
     */
    fun getMediationOrder(type: AdType): List<MediationInfo>

    /**
     * Status of each network of getMediationOrder, null where no agent exists yet.
     */
    fun getMediationStatus(type: AdType): List<AdStatusHandler?>

    fun onResume()

    fun onPause()

    fun setManualPauseControl(value: Boolean)

    /**
     * Shows an interstitial each time the app returns from background.
     */
    fun enableAppReturnAds(callback: AdCallback)

    fun disableAppReturnAds()

    fun skipNextAppReturnAds()
}
