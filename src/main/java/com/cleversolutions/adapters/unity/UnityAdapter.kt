/*
 * Adapts the Unity Ads SDK to the mediation framework. It reads the game id and placement ids from
 * MediationInfo, initializes the SDK, and creates agents that turn SDK callbacks into mediation
 * events. initMain reports success at once if the SDK is already initialized; otherwise it sets
 * debug mode and posts run() through CASHandler.main, which commits mediation metadata, calls
 * initialize, and then commits consent metadata, in that order. The result reaches onInitialized
 * through the two listener methods. UnityAdsAgent covers interstitial and rewarded ads with the
 * SDK's load and show calls, and UnityBannerAgent creates, reuses and destroys a BannerView.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.ClientProperties
import com.unity3d.services.core.properties.SdkProperties

/**
 * Acts as its own initialization listener, so the SDK reports back to this object, and also as the
 * Runnable posted by initMain.
 */
internal class UnityAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener,
    Runnable {

    override fun getRequiredVersion(): String = "3.7.5"

    override fun getVersionAndVerify(): String {
        return SdkProperties.getVersionName()
    }

    /**
     * An empty string means no error; the app id check comes first, so an empty id is reported
     * even on unsupported devices.
     */
    override fun getVerifyError(): String {
        return when {
            appID.isEmpty() -> "App Id is empty"
            !UnityAds.isSupported() -> "Not supported for API"
            else -> ""
        }
    }

    override fun prepareSettings(info: MediationInfo) {
        // An id that is already set is kept; only an empty one is filled from the GameID entry of
        // info.
        if (appID.isEmpty()) {
            appID = info.getString("GameID", "YOUR_UNITY_GAME_ID", "")
        }
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        UnityAds.setDebugMode(enabled)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Both full-screen formats share UnityAdsAgent; only the placement key read from info
        // differs.
        return UnityAdsAgent(info.getString("inter_PlacementID", "video", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityAdsAgent(info.getString("reward_PlacementID", "rewardedVideo", null))
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Medium rectangle is refused by throwing; every other size gets a banner agent built from
        // the banner placement.
        if (size == AdSize.MEDIUM_RECTANGLE) {
            throw NotImplementedError()
        }
        val placementId = info.getString("banner_PlacementID", "banner", null)
        return UnityBannerAgent(placementId)
    }

    override fun initMain() {
        // An already initialized SDK is reported as ready without repeating metadata or consent
        // setup.
        if (UnityAds.isInitialized()) {
            onInitialized(true, "")
        } else {
            // Debug mode is applied before run() is posted, so it takes effect before initialize.
            onDebugModeChanged(settings.debugMode)
            CASHandler.main(this)
        }
    }

    @Suppress("DEPRECATION")
    override fun run() {
        try {
            // The outer try turns any failure, including one from initialize, into a failed
            // initialization, while the inner tries only log a warning so metadata problems do not
            // stop setup.
            val application = contextService.application
            try {
                // Mediation name and SDK version are committed before initialize is called.
                MediationMetaData(application).apply {
                    setName("CAS")
                    setVersion(CAS.getSDKVersion())
                    commit()
                }
            } catch (e: Throwable) {
                warning(e.toString())
            }
            // Passing this adapter as the listener routes the result to onInitializationComplete
            // or onInitializationFailed.
            UnityAds.initialize(application, appID, isDemoAdMode(), true, this)
            try {
                val meta = MetaData(application)
                // Check GDPR consent meta
                var consent = getMetaData("U_gdpr")
                // A U_gdpr metadata value takes priority over settings; only "1" gives consent
                // true, and any other value gives false.
                if (consent != null) {
                    meta["gdpr.consent"] = consent == "1"
                } else {
                    val userConsent = settings.userConsent
                    // Check User data processing consent set by developer (0 = not set, 1 = accepted)
                    if (userConsent != 0) {
                        // A settings value of 1 gives true and any other non-zero value gives
                        // false; 0 leaves gdpr.consent unset.
                        meta["gdpr.consent"] = userConsent == 1
                    }
                }
                // Check CCPA consent meta
                consent = getMetaData("U_ccpa")
                if (consent != null) {
                    // Under CCPA, only a "U_ccpa" value of "0" (not opted out) counts as consent; "1" is opted out.
                    meta["privacy.consent"] = consent == "0"
                } else {
                    val ccpaStatus = settings.ccpaStatus
                    // Check User CCPA consent set by developer (0 = not set, 1 = opted out, 2 = opted in)
                    if (ccpaStatus != 0) {
                        // Only status 2 maps to true, status 1 gives false, and 0 sets nothing.
                        meta["privacy.consent"] = ccpaStatus == 2
                    }
                }
                // One commit stores both keys; it is skipped if anything above it throws.
                meta.commit()
            } catch (e: Throwable) {
                warning(e.toString())
            }
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
        }
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError?,
        message: String?
    ) {
        // A null message is reported as "Unknown".
        onInitialized(false, message ?: "Unknown")
    }

    private class UnityAdsAgent constructor(private val placementId: String) : MediationAgent(),
        IUnityAdsLoadListener, IUnityAdsShowListener {

        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun onRequestMainThread() {
            // The load runs on the main thread through requestMainThread, and this agent receives
            // the load callbacks.
            UnityAds.load(placementId, this)
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun onUnityAdsAdLoaded(placementId: String?) {
            onAdLoaded()
        }

        override fun onUnityAdsFailedToLoad(
            placementId: String?,
            error: UnityAds.UnityAdsLoadError?,
            message: String?
        ) {
            // NO_FILL gets a fixed message; other errors pass the SDK message, which may be null.
            if (error == UnityAds.UnityAdsLoadError.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(message)
            }
        }


        override fun showAd() {
            val activity = findActivity()
            // A finishing activity throws instead of showing.
            if (activity.isFinishing) {
                throw Exception("Target activity is finishing")
            }
            UnityAds.show(activity, placementId, this)
        }

        override fun onUnityAdsShowClick(placementId: String?) {
            onAdClicked()
        }

        override fun onUnityAdsShowComplete(
            placementId: String?,
            state: UnityAds.UnityAdsShowCompletionState?
        ) {
            // Completion is reported only for the COMPLETED state, while close is reported for
            // every state, including null.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                onAdCompleted()
            }
            onAdClosed()
        }

        override fun onUnityAdsShowFailure(
            placementId: String?,
            error: UnityAds.UnityAdsShowError?,
            message: String?
        ) {
            // Falls back from the message to the error name, then to "Internal".
            showFailed(message ?: error?.name ?: "Internal")
        }

        override fun onUnityAdsShowStart(placementId: String?) {
            onAdShown()
        }
    }

    private class UnityBannerAgent(private val placementId: String) : MediationBannerAgent(),
        BannerView.IListener {

        /**
         * Written only inside this class; null before the first main-thread request and again
         * after dispose or a failed load.
         */
        var bannerView: BannerView? = null
            private set

        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun getView(): BannerView? = bannerView

        override fun disposeAd() {
            super.disposeAd()
            // The current view is queued for destruction and the reference cleared, so the next
            // request builds a new BannerView.
            destroyMainThread(view)
            bannerView = null
        }

        override fun onRequestMainThread() {
            // An existing view is reused and reloaded; a new one takes the width and height of the
            // agent's size.
            val banner = bannerView ?: BannerView(
                findActivity(), placementId, UnityBannerSize(
                    size.width, size.height
                )
            ).also {
                bannerView = it
            }
            // The listener is set again on each request, including on a reused view.
            banner.listener = this
            banner.load()
        }

        override fun requestAd() {
            // A banner that is already ready reports loaded at once; otherwise the load is
            // scheduled and the base requestAd runs after it.
            if (isAdReady()) onAdLoaded()
            else {
                requestMainThread()
                super.requestAd()
            }
        }

        override fun resume() {
            // The SDK's current activity is updated before the base resume runs.
            ClientProperties.setActivity(findActivity())
            super.resume()
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only BannerView targets are destroyed here; anything else is left to the base
            // handling.
            if (target is BannerView) {
                target.destroy()
            }
        }

        override fun onBannerLoaded(bannerView: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(bannerView: BannerView?) {
            onAdClicked()
        }

        override fun onBannerFailedToLoad(
            bannerView: BannerView?,
            errorInfo: BannerErrorInfo?
        ) {
            // A failed banner is destroyed and dropped, so the next request starts with a fresh
            // view.
            destroyMainThread(view)
            this.bannerView = null
            if (errorInfo == null) {
                onAdFailedToLoad("Unknown error")
            } else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                // Errors other than no fill report the error code name with its message and pass
                // 120f as a second argument.
                onAdFailedToLoad(
                    "${errorInfo.errorCode.name}: ${errorInfo.errorMessage}", 120f
                )
            }
        }

        override fun onBannerLeftApplication(bannerView: BannerView?) {

        }
    }
}
