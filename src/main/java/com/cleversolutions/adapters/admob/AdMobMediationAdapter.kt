/*
 * Connects the CAS mediation layer to the Google Mobile Ads SDK. The adapter configures and starts
 * the SDK, then builds one agent for each ad format, and each agent loads and shows ads through
 * the SDK. initMain applies the request configuration and starts MobileAds with this object as the
 * completion listener. The completion callback posts this object to CASHandler, and run() finishes
 * initialization there. The interstitial and rewarded agents keep the loaded ad object and forward
 * its full-screen events through a shared FullScreenCallback. The banner agent owns an AdView and
 * forwards its events through BannerAdListener. The app-open adapter stands apart from the agents:
 * it builds its own request and hands each loaded ad out only once.
 */
package com.cleversolutions.adapters.admob

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ErrorLogger
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobMediationAdapter : MediationAdapter("AdMob"), OnInitializationCompleteListener, Runnable {

    /**
     * Returns an empty string when the adapter may run and a message otherwise. Only API levels 26
     * and 27 are checked, and only when isAvoidAndroid8ANRAllowed() is true. The device's totalMem
     * is divided by 0x100000 and compared with 1500. For example, 2147483648 gives 2048, so no
     * error is returned, while 1073741824 gives 1024, so the message is returned.
     */
    override fun getVerifyError(skipCheck: Boolean): String {
        if (skipCheck) return ""
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            && isAvoidAndroid8ANRAllowed()
        ) {
            val manager = contextService.context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(memoryInfo)
            if (memoryInfo.totalMem / 0x100000L < 1500) {
                return "Not supported Android 8"
            }
        }
        return ""
    }

    override fun getRequiredVersion() = ""

    override fun getVersionAndVerify() = "20.4.0"

    override fun isEarlyInit() = true

    /**
     * The order of steps matters. The request configuration is set before MobileAds.initialize, so
     * the audience tags and test devices apply from the first request. Mediation adapter
     * initialization is disabled before the SDK starts. The lock taken on the other network is
     * released only in run(), after initialization completes. The mute state is pushed last so the
     * SDK starts with the current setting.
     */
    override fun initMain() {
        val context = contextService.context
        verifyAppId(context)

        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
        applyAudienceTagging(requestConfiguration)
        // The test device list is replaced only when some IDs are set; an empty setting leaves the
        // existing configuration list as it is.
        if (settings.getTestDeviceIDs().isNotEmpty())
            requestConfiguration.setTestDeviceIds(settings.getTestDeviceIDs().toList())
        MobileAds.setRequestConfiguration(requestConfiguration.build())

        MobileAds.disableMediationAdapterInitialization(context)
        lockInitializeNetwork("IronSource")
        MobileAds.initialize(context, this)

        onMuteAdSoundsChanged(settings.getMutedAdSounds())
    }

    /**
     * Checks the App ID only outside demo mode and only when getAppID() contains '~'. The value
     * read from the manifest meta-data must equal getAppID(). A mismatch is logged as an error but
     * does not stop initialization. Any throwable, such as one raised because the meta-data is
     * missing, is reported through warning() and does not propagate into initMain.
     */
    private fun verifyAppId(context: Context) {
        try {
            if (!isDemoAdMode()
                && getAppID().contains('~')
            ) {
                val initializedId = context
                    .packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData
                    .getString("com.google.android.gms.ads.APPLICATION_ID")
                if (initializedId != getAppID()) {
                    ErrorLogger.e(
                        "The Google Mobile Ads SDK was initialized incorrectly. Please set a valid App ID inside the AndroidManifest."
                                + "\nValid: " + getAppID() + "\nCurrent: " + initializedId
                    )
                }
            }
        } catch (t: Throwable) {
            warning(t.toString())
        }
    }

    /**
     * Does no work on the calling thread; it posts this adapter to CASHandler, so the rest of
     * initialization happens in run().
     */
    override fun onInitializationComplete(status: InitializationStatus?) {
        CASHandler.post(this)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    /**
     * Runs after SDK initialization completes. It releases the network lock taken in initMain,
     * then calls onInitializeDelayed with a value of 1000.
     */
    override fun run() {
        unlockInitializeNetwork("IronSource")
        onInitializeDelayed(1000L)
    }

    /**
     * Sets the child-directed tag and the under-age-of-consent tag together from one setting. Any
     * value other than 1 or 2, such as 0, marks both tags as unspecified.
     */
    private fun applyAudienceTagging(requestConfiguration: RequestConfiguration.Builder) {
        // 1: child-directed audience, 2: not child-directed audience
        when (settings.getTaggedAudience()) {
            1 -> {
                requestConfiguration.setTagForChildDirectedTreatment(
                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                )
                requestConfiguration.setTagForUnderAgeOfConsent(
                    RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                )
            }
            2 -> {
                requestConfiguration.setTagForChildDirectedTreatment(
                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                )
                requestConfiguration.setTagForUnderAgeOfConsent(
                    RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE
                )
            }
            else -> {
                requestConfiguration.setTagForChildDirectedTreatment(
                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                )
                requestConfiguration.setTagForUnderAgeOfConsent(
                    RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED
                )
            }
        }
    }

    /**
     * The agent's ad unit comes from the "inter_AdUnit" entry, and the test unit constant is
     * passed to getString with the key. The rewarded and banner factories follow the same pattern
     * with their own keys.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdMobInterstitialAgent(
            info.getString("inter_AdUnit", TEST_INTERSTITIAL_UNIT_ID, null)
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdMobRewardedAgent(
            info.getString("reward_AdUnit", TEST_REWARDED_UNIT_ID, null)
        )
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdMobBannerAgent(
            info.getString("banner_AdUnit", TEST_BANNER_UNIT_ID, null)
        )
    }

    /**
     * The settings string is used directly as the app-open ad unit ID.
     */
    override fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter {
        return AdMobAppOpenAdapter(settings, manager)
    }

    // <editor-fold desc="Constants">

    companion object {
        /**
         * These fallback ad unit IDs are handed to MediationInfo.getString by the format factories
         * above.
         */
        private const val TEST_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/8691691433"
        private const val TEST_REWARDED_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"
        private const val TEST_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"
    }

    // </editor-fold>

    // <editor-fold desc="Banners">

    private class AdMobBannerAgent(private val adUnitId: String) : MediationBannerAgent(false) {

        /**
         * The AdView is created in requestAd and reused across requests. It is paused while hidden
         * and resumed in showAd. It is set to null whenever it is destroyed, so the next requestAd
         * builds a fresh view.
         */
        var adView: AdView? = null
        /**
         * One listener is created for each agent and is reattached to the AdView before every
         * load.
         */
        private val adListener = BannerAdListener(this)

        override fun getView(): AdView? = adView

        /**
         * destroyMainThread leads to onDestroyMainThread below, where the AdView is destroyed.
         * Clearing the reference makes getView return null until requestAd creates a new view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            adView = null
        }

        override fun hideAd() {
            adView?.pause()
            super.hideAd()
        }

        /**
         * A failed banner is discarded before the base class handles the failure, so any later
         * request starts from a new AdView.
         */
        override fun onAdFailedToLoad(message: String?, retryInSeconds: Float) {
            destroyMainThread(view)
            adView = null
            super.onAdFailedToLoad(message, retryInSeconds)
        }

        /**
         * Only AdView instances are destroyed here; any other instance is left to the base class.
         */
        override fun onDestroyMainThread(instance: Any) {
            super.onDestroyMainThread(instance)
            if (instance is AdView) {
                instance.destroy()
            }
        }

        /**
         * Setting visibility and then reading it back detects a view whose visibility the OS will
         * not change. In that case the method throws and the load does not start. The view is
         * paused before loading and is resumed only in showAd, so a loaded banner stays paused
         * until it is shown.
         */
        @SuppressLint("MissingPermission")
        @MainThread
        override fun onRequestMainThread() {
            adView!!.apply {
                visibility = View.VISIBLE
                if (visibility != View.VISIBLE) throw Error("Ad blocked by OS")
                pause()
                adListener = this@AdMobBannerAgent.adListener
                loadAd(createAdRequest())
            }
        }

        override fun getVersionInfo() = "20.4.0"

        /**
         * An existing view is reused, so its size and ad unit are fixed when the view is created.
         * A new size takes effect only after the view has been destroyed on failure or disposal.
         */
        override fun requestAd() {
            var adView = view
            if (adView == null) {
                destroyMainThread(view)
                adView = AdView(contextService.context)
                this.adView = adView
                adView.setBackgroundColor(Color.TRANSPARENT)
                adView.setAdSize(getSize().toAdSize(contextService))
                adView.adUnitId = adUnitId
            }
            // The flag is true when the agent is overpriced or the refresh interval is under 30.
            // For example, an interval of 60 on an agent that is not overpriced gives false, and
            // an interval of 10 gives true.
            setRefreshable(
                isOverpriced() || adSettings.getBannerRefreshInterval() < 30
            )
            super.requestAd()
            requestMainThread()
        }

        /**
         * Requires a view created by requestAd and not destroyed since. Resuming undoes the pause
         * set in onRequestMainThread or hideAd.
         */
        override fun showAd() {
            super.showAd()
            view!!.resume()
        }
    }

    // </editor-fold>

    // <editor-fold desc="Interstitial">

    private class AdMobInterstitialAgent(
        private val adUnit: String
    ) : MediationAgent() {

        /**
         * Holds the loaded ad until disposal. Because isAdCached also requires this field, a
         * cached state in the base class without an ad reports false.
         */
        private var interstitialAd: InterstitialAd? = null
        private val callback = FullScreenCallback(this)

        override fun getVersionInfo() = "20.4.0"

        override fun disposeAd() {
            super.disposeAd()
            // Detaching the callback stops events from the discarded ad from reaching this agent.
            interstitialAd?.fullScreenContentCallback = null
            interstitialAd = null
        }

        override fun isAdCached(): Boolean {
            return super.isAdCached() && interstitialAd != null
        }

        override fun onRequestMainThread() {
            val loadCallback = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    ad.fullScreenContentCallback = callback
                    this@AdMobInterstitialAgent.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // The second argument is 300 for internal errors and 120 for no fill; any
                    // other code uses the base class default.
                    when (error.code) {
                        AdRequest.ERROR_CODE_INTERNAL_ERROR ->
                            this@AdMobInterstitialAgent.onAdFailedToLoad(error.message, 300f)
                        AdRequest.ERROR_CODE_NO_FILL ->
                            this@AdMobInterstitialAgent.onAdFailedToLoad("No Fill", 120f)
                        else -> this@AdMobInterstitialAgent.onAdFailedToLoad(error.message)
                    }
                }
            }
            // The load is asynchronous, and exactly one of the two overrides above reports its
            // result.
            InterstitialAd.load(
                contextService.context,
                adUnit,
                createAdRequest(),
                loadCallback
            )
        }

        override fun requestAd() {
            requestMainThread()
        }

        /**
         * Requires a loaded ad, so the caller must check isAdCached first. Show events arrive
         * through FullScreenCallback.
         */
        override fun showAd() {
            interstitialAd!!.show(findActivity())
        }
    }

    // </editor-fold>

    // <editor-fold desc="Rewarded">

    class AdMobRewardedAgent(
        private val adUnit: String
    ) : MediationAgent(), OnUserEarnedRewardListener {

        /**
         * Holds the loaded ad until disposal. isAdCached requires it to be non-null, and showAd
         * dereferences it.
         */
        private var rewardedAd: RewardedAd? = null
        private val callback = FullScreenCallback(this)

        override fun getVersionInfo() = "20.4.0"

        override fun disposeAd() {
            rewardedAd?.fullScreenContentCallback = null
            rewardedAd = null
            super.disposeAd()
        }

        override fun isAdCached(): Boolean {
            return super.isAdCached() && rewardedAd != null
        }

        override fun onRequestMainThread() {
            val loadCallback = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    ad.fullScreenContentCallback = callback
                    this@AdMobRewardedAgent.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Uses the same retry values as the interstitial: 300 for internal errors and
                    // 120 for no fill.
                    when (error.code) {
                        AdRequest.ERROR_CODE_INTERNAL_ERROR ->
                            this@AdMobRewardedAgent.onAdFailedToLoad(error.message, 300f)
                        AdRequest.ERROR_CODE_NO_FILL ->
                            this@AdMobRewardedAgent.onAdFailedToLoad("No Fill", 120f)
                        else -> this@AdMobRewardedAgent.onAdFailedToLoad(error.message)
                    }
                }
            }
            RewardedAd.load(
                contextService.context,
                adUnit,
                createAdRequest(),
                loadCallback
            )
        }

        /**
         * The agent is marked completed when the SDK reports the reward, not when the ad is
         * dismissed. This agent is passed as the listener in showAd.
         */
        override fun onUserEarnedReward(item: RewardItem) {
            onAdCompleted()
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun showAd() {
            rewardedAd!!.show(findActivity(), this)
        }
    }

    // </editor-fold>

    // <editor-fold desc="Common">

    private class FullScreenCallback(
        private val agent: MediationAgent
    ) : FullScreenContentCallback() {
        /**
         * Shared by the interstitial and rewarded agents, it turns SDK full-screen events into
         * MediationAgent calls.
         */
        override fun onAdClicked() {
            agent.onAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            agent.onAdClosed()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError?) {
            // A null error is reported as "Internal".
            agent.showFailed(error?.toString() ?: "Internal")
        }

        override fun onAdShowedFullScreenContent() {
            agent.onAdShown()
        }
    }

    private class BannerAdListener(
        private val agent: MediationAgent
    ) : AdListener() {

        /**
         * Turns AdView events into agent calls. onAdOpened counts as the ad being shown, and load
         * failures use the same 300 and 120 values as the full-screen agents.
         */
        override fun onAdClicked() {
            agent.onAdClicked()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            when (error.code) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR ->
                    agent.onAdFailedToLoad(error.message, 300f)
                AdRequest.ERROR_CODE_NO_FILL ->
                    agent.onAdFailedToLoad("No Fill", 120f)
                else -> agent.onAdFailedToLoad(error.message)
            }
        }

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }
    }

    // </editor-fold>

    // <editor-fold desc="AppOpenAd">

    private class AdMobAppOpenAdapter(
        private val adUnit: String,
        manager: CASAppOpen
    ) : AppOpenAd.AppOpenAdLoadCallback(), AppOpenAdAdapter, AdStatusHandler {

        /**
         * appOpenAd holds at most one loaded ad and is cleared when that ad is shown or when a
         * load fails. loadCallback belongs to the pending load and is dropped once that load has
         * been answered.
         */
        private var appOpenAd: AppOpenAd? = null
        private var loadCallback: LoadAdCallback? = null

        override fun getNetwork(): String {
            return "AdMob"
        }

        override fun getIdentifier(): String {
            return "AdMob"
        }

        override fun getAdType(): AdType {
            return AdType.None
        }

        override fun getCpm(): Double {
            return 0.0
        }

        override fun isAdAvailable(): Boolean {
            return appOpenAd != null
        }

        override fun isAdCached(): Boolean {
            return appOpenAd != null
        }

        override fun getError(): String {
            return ""
        }

        override fun getStatus(): String {
            return ""
        }

        override fun getPriceAccuracy(): Int {
            return 2
        }

        override fun toggleIgnoreMode() {
        }

        override fun getVersionInfo(): String {
            return ""
        }

        /**
         * Builds its own request from the global settings only: npa becomes "1" when user consent
         * is 2, and rdp becomes 1 when the CCPA status is 1. The per-network metadata that
         * createAdRequest reads is not used here. A new call replaces the pending callback, so
         * only the latest caller receives the result.
         */
        override fun loadAd(
            context: Context,
            asLandscape: Boolean,
            callback: LoadAdCallback?
        ) {
            loadCallback = callback
            val adRequest = AdRequest.Builder().apply {
                val extras = Bundle()
                if (CAS.getSettings().getUserConsent() == 2) {
                    extras.putString("npa", "1")
                }
                if (CAS.getSettings().getCcpaStatus() == 1) {
                    extras.putInt("rdp", 1)
                }
                addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

                val location = CAS.getTargetingOptions().location
                if (location != null) {
                    setLocation(location)
                }
            }.build()
            // The orientation follows asLandscape, and this adapter itself receives the load
            // result.
            AppOpenAd.load(
                context,
                adUnit,
                adRequest,
                if (asLandscape) {
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
                } else {
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
                },
                this
            )
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            appOpenAd = null
            // The exception is caught and logged, so loadCallback is cleared even when the
            // callback throws.
            try {
                loadCallback?.onAdFailedToLoad(
                    com.cleversolutions.ads.AdError(error.code, error.message)
                )
            } catch (t: Throwable) {
                ErrorLogger.e("Catch App Open Ad exception on loaded:${t.javaClass.name}", t)
            }
            loadCallback = null
        }

        override fun onAdLoaded(ad: AppOpenAd) {
            appOpenAd = ad
            try {
                loadCallback?.onAdLoaded()
            } catch (t: Throwable) {
                ErrorLogger.e("Catch App Open Ad exception on loaded:${t.javaClass.name}", t)
            }
            loadCallback = null
        }

        /**
         * Each loaded ad is shown at most once. The field is cleared before show, so isAdAvailable
         * turns false at once and a second call reports "Not ready". With a null callback, no
         * full-screen callback is attached to the ad.
         */
        override fun show(activity: Activity, callback: AdCallback?, isImmersiveMode: Boolean) {
            val ad = appOpenAd
            if (ad == null) {
                callback?.onShowFailed("Not ready")
                return
            }
            appOpenAd = null
            if (callback != null) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        callback.onClosed()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError?) {
                        callback.onShowFailed(error?.message ?: "Unknown")
                    }

                    override fun onAdShowedFullScreenContent() {
                        callback.onShown(this@AdMobAppOpenAdapter)
                    }
                }
            }
            if (isImmersiveMode) {
                ad.setImmersiveMode(true)
            }
            ad.show(activity)
        }
    }

    // </editor-fold>
}
