/*
 * Coordinates one ad manager. It loads remote settings, keeps a mediation layer per ad type (one
 * per banner size, one each for interstitial and rewarded) and routes load, show and enable
 * requests to those layers. The constructor registers the instance and posts the first task, which
 * either applies cached or demo settings or fetches new ones while a timeout waits. A settings
 * update from updateSettings, or from that timeout, runs initializeMediation, which rebuilds the
 * layers, passes old layers to their replacements and fires the init listener once. The
 * enabledFlags bit mask and settingsData are state shared by the task runner and the layers.
 */
package com.cleversolutions.internal.mediation

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdFrequency
import com.cleversolutions.internal.AdsServiceLocator
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.BannerViewImpl
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.adhost.FullscreenAdPresenter
import com.cleversolutions.internal.bidding.NetworkHelper

/**
 * Public calls post a ManagerTask through CASHandler.postTask instead of acting directly, so layer
 * lookups and replacements run as tasks on that handler.
 */
internal class MediationHost(
    override val managerID: String, data: AdsSettingsData,
    private var enabledFlags: Int, private var initListener: OnInitializationListener?
) : MediationManager {

    /**
     * Replaced only by the UPDATE_SETTINGS task. New layers read their per-type data from it when
     * they are built.
     */
    var settingsData = data
        private set

    override var lastPageAdContent: LastPageAdContent? = null
        set(value) {
            // A non-null value with an empty destinationURL is logged and dropped, so the previous
            // content stays in place. Assigning null always clears it.
            if (value != null && value.destinationURL.isEmpty()) {
                Log.e(
                    "CAS", "Last Page Ad should always have a non-empty destination URL. " +
                            "Please fill ad fields and try again to apply the content."
                )
            } else {
                field = value
            }
        }

    /**
     * Holds the pending settings timeout from postTimeout, so that UPDATE_SETTINGS can cancel it
     * once a result arrives.
     */
    private var settingsJob: CASJob? = null

    /**
     * One layer per banner size, created lazily by loadBanner. The insertion order is kept, and
     * initializeMediation swaps the values in place during iteration.
     */
    private val bannerLayers = LinkedHashMap<AdSize, BannerManager>()

    /**
     * Starts with an empty IntArray as a placeholder. initializeMediation replaces it with a layer
     * built from the settings' interstitial data.
     */
    private var interstitialLayer = MediationManager2(AdType.Interstitial, this, IntArray(0), null)

    private var rewardedLayer = MediationManager2(AdType.Rewarded, this, IntArray(0), null)

    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    override val onStatusChanged = CASEvent<AdStatusListener>()

    override var bannerSize = AdSize.BANNER
        set(value) {
            // The layer stored under the old size is told to reload for the new size. Its map
            // entry keeps the old key, so a later lookup under the new size may find nothing or a
            // different layer.
            val old = bannerLayers[field]
            field = value
            old?.reloadForSize(value)
        }

    // ////////////////////////////////////////////////////////////////////////
    // Media Ad Load Management
    // ////////////////////////////////////////////////////////////////////////

    override fun loadInterstitial() {
        CASHandler.postTask(ManagerTask(LOAD_INTER))
    }

    override fun loadRewardedVideo() {
        loadRewardedAd()
    }

    override fun loadRewardedAd() {
        CASHandler.postTask(ManagerTask(LOAD_REWARD))
    }

    @WorkerThread
    fun loadBanner(container: BannerViewImpl) {
        // A layer is reused when one already exists for the container's size. Otherwise one is
        // built from the current banner settings and stored before it loads, so a second container
        // of the same size shares it.
        val manager = bannerLayers[container.getSize()]
        if (manager != null) {
            manager.loadBanner(container)
            return
        }
        val newManager = BannerManager(
            AdType.Banner, this,
            settingsData.banner,
            container.getSize()
        )
        bannerLayers[container.getSize()] = newManager
        newManager.loadBanner(container)
    }

    fun requestBanner(container: BannerViewImpl) {
        // Move call to task thread
        CASHandler.postTask(ManagerTask(LOAD_BANNER, container))
    }

    @Deprecated("")
    override fun hideBanner() {
    }

    fun dispatchStatus(status: AdStatusHandler) {
        // next is read before the callback runs, so the walk goes on from the saved link even if
        // the callback changes the current node. A throwing listener is logged and does not stop
        // the rest.
        var node = onStatusChanged.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(status)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }

    override fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        return false
    }

    override fun isAdReady(type: AdType): Boolean {
        return if (type == AdType.Banner) {
            // Only the layer for the current bannerSize is checked. getShowError counts as ready
            // only when it returns an empty string; null and non-empty values both give false.
            val manager = bannerLayers[bannerSize] ?: return false
            manager.getShowError(false, false)?.isEmpty() == true
        } else {
            val manager = getLayer(type) ?: return false
            manager.getShowError(true, true)?.isEmpty() == true
        }
    }

    @Deprecated("")
    override fun show(type: AdType) {
        show(type, null)
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.postTask(ManagerTask(SHOW_INTER, activity, callback))
    }

    @Deprecated("")
    override fun show(type: AdType, callback: AdCallback?) {
        // This legacy path passes a null Activity. The task's safe casts keep it null for the
        // layer.
        if (type == AdType.Interstitial) {
            CASHandler.postTask(ManagerTask(SHOW_INTER, null, callback))
        } else if (type == AdType.Rewarded) {
            CASHandler.postTask(ManagerTask(SHOW_REWARD, null, callback))
        } else {
            Log.e(
                "CAS",
                "You are trying to show an invalid ad type. Only Interstitial and Reward ads are supported."
            )
        }
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.postTask(ManagerTask(SHOW_REWARD, activity, callback))
    }

    // ////////////////////////////////////////////////////////////////////////
    // System Routine
    // ////////////////////////////////////////////////////////////////////////

    @WorkerThread
    private fun checkRemoteSettings() {
        // Adapters are created before any branch, so every path into initializeMediation has them
        // available.
        MediationAdapterRegistry.createAdapters()

        if (isDemoAdMode) {
            if (MediationAdapterRegistry.isDebugMode) {
                Log.d("CAS", "Apply DEMO ad data for test")
            }
            initializeMediation()
            return
        }

        // actual is set by initializeMediation, so a later pass over stored data takes this cached
        // branch.
        if (settingsData.actual) {
            if (MediationAdapterRegistry.isDebugMode) {
                Log.d("CAS", "Remote Settings loaded from cache")
            }
            initializeMediation()
        } else {
            if (MediationAdapterRegistry.isDebugMode) {
                Log.d("CAS", "Require update Remote Settings")
            }
            val url = PrefsStore.TimingUtils
                .buildSettingsUrl(managerID)
            // With no settings URL, the settings already held are applied straight away.
            if (url == null) {
                initializeMediation()
                return
            }
            // The timeout is armed before the request. If the request cannot start, the listener
            // hears of the failure, but the timeout stays pending and can still run
            // initializeMediation later.
            postTimeout()
            if (!PrefsStore.TimingUtils.requestSettings(this, url)) {
                initListener?.onInitialization(false, "No network")
            }
        }
    }

    @WorkerThread
    private fun initializeMediation() {
        PrefsStore.TimingUtils.apply {
            setPrivacy(settingsData.privacy)
            setCancelNetLvl(settingsData.cancelNetLvl)
        }

        // Only values of 5 or more replace the global banner refresh interval. Smaller ones keep
        // the current setting.
        if (settingsData.banner_refresh > 4) {
            CAS.getSettings().bannerRefreshInterval =
                settingsData.banner_refresh
            val message = "The interval display Banner between load next Ad" +
                    " changed to ${settingsData.banner_refresh} seconds by Remote Settings"
            if (MediationAdapterRegistry.isDebugMode) {
                Log.d("CAS", message)
            }
        }
        // Zero is accepted here, so a remote value of 0 removes the interstitial interval. Any
        // negative value leaves it unchanged.
        if (settingsData.inter_delay > -1) {
            CAS.getSettings().interstitialInterval =
                settingsData.inter_delay
            val message = "The interval between impressions Interstitial Ad" +
                    " changed to ${settingsData.inter_delay} seconds by Remote Settings"
            if (MediationAdapterRegistry.isDebugMode) {
                Log.d("CAS", message)
            }
        }

        val message = "Create mediation with layers: " + settingsData.providers.size +
                " Privacy policy: " + settingsData.privacy
        if (MediationAdapterRegistry.isDebugMode) {
            Log.d("CAS", message)
        }

        // Marked before the layers are rebuilt, so a later checkRemoteSettings treats this data as
        // cached.
        settingsData.actual = true
        // The provider's position in the list is passed along with it. A null entry is logged and
        // skipped, and the indexes of the other entries do not shift.
        for ((index, data) in settingsData.providers.withIndex()) {
            if (data != null) {
                MediationAdapterRegistry.applySettings(
                    data,
                    settingsData, index
                )
            } else Log.w("CAS", "Create are empty info")
        }

        NetworkHelper.applySettings(
            AdsServiceLocator.contextProvider.context,
            settingsData
        )

        MediationAdapterRegistry.initEarlyAdapters()

        if (isDemoAdMode) {
            // toString(2) prints the bit mask in binary. For example, flags 6 print as "110".
            Log.e(
                "CAS", "Initialization complete in TEST AD MODE by CAS version: ${CAS.getSDKVersion()}" +
                        " for enabled placements: ${enabledFlags.toString(2)}"
                        + "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
                        + "\nMake sure you replace these test ad mode to FALSE before publishing your app."
                        + "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.d(
                "CAS", "Initialization complete with id: $managerID by CAS version: ${CAS.getSDKVersion()}" +
                        " for enabled placements: ${enabledFlags.toString(2)}"
            )
            // Only a known, positive sdkVersion below the threshold triggers the warning. A value
            // of 0 means no check.
            if (settingsData.sdkVersion > 0 && settingsData.sdkVersion < 2503) {
                Log.w(
                    "CAS", "Your CAS SDK is out of date and you are missing out on a lot of revenue opportunities!\n" +
                            "You can find our latest SDK on GitHub:\n" +
                            "https://github.com/sample-media/sdk-android/releases"
                )
            }
            AdsServiceLocator.contextProvider.context.let { context ->
                Log.d("CAS", PrefsStore.TimingUtils.getDebugInfo(context))
            }
        }

        // Each banner layer is rebuilt from the new settings. The old layer goes to onManagerReady
        // before entry.setValue replaces it. setValue does not change the map's structure, so it
        // is allowed inside this loop.
        for (entry in bannerLayers) {
            BannerManager(
                AdType.Banner, this,
                settingsData.banner, entry.key
            ).apply {
                onManagerReady(entry.value)
                entry.setValue(this)
            }
        }

        interstitialLayer = MediationManager2(
            AdType.Interstitial, this,
            settingsData.interstitial, null
        ).apply {
            // Inside apply, interstitialLayer still names the old layer. It is handed over only
            // when bit 2 of enabledFlags is set, and the new layer is stored either way.
            if (enabledFlags and 2 == 2) {
                onManagerReady(interstitialLayer)
            }
            interstitialLayer = this
        }
        rewardedLayer = MediationManager2(
            AdType.Rewarded, this,
            settingsData.rewarded, null
        ).apply {
            // The rewarded layer follows the same pattern, gated on bit 4 of enabledFlags.
            if (enabledFlags and 4 == 4) {
                onManagerReady(rewardedLayer)
            }
            rewardedLayer = this
        }
        // The listener is cleared before its call is posted, so a later UPDATE_SETTINGS run of
        // initializeMediation cannot report success a second time.
        initListener?.let {
            initListener = null
            CASHandler.main(ManagerTask(INITIALIZE_LISTENER, it))
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Internal use
    // ////////////////////////////////////////////////////////////////////////

    fun getLayer(type: AdType): MediationManager2? {
        // Banner layers are keyed by size, so they are never returned here. Callers handle banners
        // through bannerLayers.
        return when (type) {
            AdType.Interstitial -> interstitialLayer
            AdType.Rewarded -> rewardedLayer
            else -> null
        }
    }

    fun updateSettings(data: AdsSettingsData?) {
        sendSettingsUpdate(data)
    }

    private fun sendSettingsUpdate(data: AdsSettingsData?) {
        // A null payload means the fetch failed or timed out. The task then reinitializes with the
        // settings already held.
        CASHandler.postTask(ManagerTask(UPDATE_SETTINGS, data))
    }

    override fun getInternalRef(
        type: AdType, withBidding: Boolean,
        size: AdSize?
    ): Pair<List<MediationInfo>, List<AdStatusHandler>>? {
        val manager = if (type == AdType.Banner) {
            // For banners, a null size returns null before any lookup takes place.
            bannerLayers[size ?: return null]
        } else {
            getLayer(type)
        } ?: return null
        return if (withBidding) {
            // For bidding, the first list holds each bid item's data and the second holds the
            // items themselves, in the same order.
            val units = manager.getBiddingController().bidItems
            Pair(ArrayList<MediationInfo>(units.size).apply {
                units.forEach { add(it.data) }
            }, units)
        } else {
            Pair(
                manager.getWaterfallController().safeNetData,
                // Empty slots stay in as nulls, so both lists line up by index.
                @Suppress("UNCHECKED_CAST")
                (manager.getWaterfallController().safeAgents.asList() as List<AdStatusHandler>)
            )
        }
    }

    /**
     * arg1 and arg2 carry untyped payloads whose meaning depends on taskId. Each branch casts them
     * to what that task expects.
     */
    private inner class ManagerTask constructor(
        private val taskId: Int,
        private val arg1: Any? = null, private val arg2: Any? = null
    ) : Runnable {

        @SuppressLint("MissingPermission")
        override fun run() {
            when (taskId) {
                INIT_MANAGER -> {
                    CASHandler.startNetworkMonitor(AdsServiceLocator.contextProvider.context)
                    checkRemoteSettings()
                }
                LOAD_INTER -> interstitialLayer.requestAd()
                LOAD_REWARD -> rewardedLayer.requestAd()
                // This is a hard cast, so LOAD_BANNER must always carry a BannerViewImpl.
                LOAD_BANNER -> loadBanner(arg1 as BannerViewImpl)
                SHOW_INTER -> interstitialLayer.showAd(
                    arg1 as? Activity,
                    arg2 as? AdCallback, true
                )
                SHOW_REWARD -> rewardedLayer.showAd(
                    arg1 as? Activity,
                    arg2 as? AdCallback, false
                )
                UPDATE_SETTINGS -> {
                    // A settings result arrived, so the pending timeout is cancelled. That keeps
                    // it from triggering a second update.
                    settingsJob?.apply {
                        cancel()
                        settingsJob = null
                    }
                    val newSettings = arg1 as? AdsSettingsData
                    if (newSettings != null) {
                        if (MediationAdapterRegistry.isDebugMode) {
                            Log.d("CAS", "Update Remote settings success")
                        }
                        settingsData = newSettings
                    } else {
                        if (MediationAdapterRegistry.isDebugMode) {
                            Log.d("CAS", "Update Remote settings failed")
                        }
                    }
                    // This runs on success and on failure alike, so layers are built even when the
                    // fetch fails.
                    initializeMediation()
                }
                INITIALIZE_LISTENER -> {
                    (arg1 as OnInitializationListener).onInitialization(true, null)
                }
                SWITCH_ENABLE -> {
                    arg1 as AdType
                    arg2 as Boolean
                    // When enabling, the flag is ORed in and the matching layers retry: 1 is
                    // banners, 2 is interstitial, 4 is rewarded. Disabling only clears the bit.
                    // For example, flags 6 with flag 2 disabled become 4, and no layer is called.
                    val newFlag = arg1.toFlag()
                    if (arg2) {
                        enabledFlags = enabledFlags or newFlag
                        when (newFlag) {
                            1 -> bannerLayers.forEach { entry ->
                                entry.value.retryRequest()
                            }
                            2 -> {
                                interstitialLayer.retryRequest()
                            }
                            4 -> {
                                rewardedLayer.retryRequest()
                            }
                        }
                    } else {
                        enabledFlags = enabledFlags and newFlag.inv()
                    }
                }
                ENABLE_FULLSCREEN_FREQUENCY -> {
                    AdFrequency.appReturnAds.enable(
                        this@MediationHost,
                        arg1 as AdCallback
                    )
                }
                DISABLE_FULLSCREEN_FREQUENCY -> {
                    AdFrequency.appReturnAds.disable(this@MediationHost)
                }
                NEXT_DISABLE_SHOW_FULLSCREEN -> {
                    AdFrequency.appReturnAds.skipNext()
                }
            }
        }
    }

    companion object {

        /**
         * These are the task ids that ManagerTask.run dispatches on. They only need to be
         * distinct.
         */
        private const val INIT_MANAGER = 0
        private const val LOAD_INTER = 2
        private const val LOAD_REWARD = 3
        private const val SHOW_INTER = 4
        private const val SHOW_REWARD = 5
        private const val SWITCH_ENABLE = 7
        private const val LOAD_BANNER = 11
        private const val UPDATE_SETTINGS = 14
        private const val INITIALIZE_LISTENER = 15
        private const val ENABLE_FULLSCREEN_FREQUENCY = 16
        private const val DISABLE_FULLSCREEN_FREQUENCY = 17
        private const val NEXT_DISABLE_SHOW_FULLSCREEN = 18

        /**
         * This is the delay before the settings timeout first checks the network, and again on
         * each retry.
         */
        private const val SETTINGS_TIMEOUT_MS = 10000L
    }

    init {
        // isDemoAdMode is a getter with no backing field, so it is safe to read here even during
        // construction.
        if (isDemoAdMode) {
            lastPageAdContent = LastPageAdContent(
                "Sample Media Studio",
                "Nice job! You're displaying test ad from CAS.",
                "https://sample-media.example", "",
                "https://sample-media.example/landing/logo.png"
            )
        }

        // Registration happens before the init task is posted, so the task runs against an
        // instance that is already registered.
        AdsServiceLocator.register(this)
        CASHandler.postTask(ManagerTask(INIT_MANAGER))
    }

    // ////////////////////////////////////////////////////////////////////////
    // Public Behaviour API
    // ////////////////////////////////////////////////////////////////////////

    override fun getLastActiveMediation(type: AdType): String {
        // The key joins a fixed prefix with the type's name. For example, Interstitial reads
        // "lastadsinfoshowmediationInterstitial".
        return PrefsStore.getString(
            "lastadsinfoshowmediation${type.name}"
        )
    }

    override val isDemoAdMode: Boolean
        get() = MediationAdapterRegistry.consent == true

    override val isFullscreenAdVisible: Boolean
        get() = FullscreenAdPresenter.isShowing()

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val message = "Set enabled processing by user of type $type to $enabled"
        if (MediationAdapterRegistry.isDebugMode) {
            Log.v("CAS", message)
        }
        CASHandler.postTask(ManagerTask(SWITCH_ENABLE, type, enabled))
    }

    override fun isEnabled(type: AdType): Boolean {
        val typeFlag = type.toFlag()
        // This is true only when every bit of the type's flag is set in enabledFlags.
        return enabledFlags and typeFlag == typeFlag
    }

    override fun getMediationOrder(type: AdType): List<MediationInfo> {
        // This reads the waterfall order, not bidding. For banners it uses the layer at the
        // current bannerSize, and it returns an empty list when there is no layer.
        return getInternalRef(type, false, bannerSize)?.first ?: emptyList()
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler> {
        return getInternalRef(type, false, bannerSize)?.second ?: emptyList()
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun setManualPauseControl(value: Boolean) {
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.postTask(ManagerTask(ENABLE_FULLSCREEN_FREQUENCY, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.postTask(ManagerTask(DISABLE_FULLSCREEN_FREQUENCY))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.postTask(ManagerTask(NEXT_DISABLE_SHOW_FULLSCREEN))
    }

    // ////////////////////////////////////////////////////////////////////////
    // Settings Worker
    // ////////////////////////////////////////////////////////////////////////

    private fun postTimeout() {
        // When the delay ends with a network connection, a failed update is posted, which applies
        // the settings already held. Without a connection the timeout re-arms and keeps retrying
        // until the network returns or the job is cancelled.
        settingsJob = CASHandler.post(SETTINGS_TIMEOUT_MS) {
            if (CASHandler.isNetworkConnected()) {
                sendSettingsUpdate(null)
            } else postTimeout()
        }
    }
}
