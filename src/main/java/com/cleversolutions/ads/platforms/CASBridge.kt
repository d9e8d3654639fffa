/*
 * Exposes the mediation manager to a plugin layer through Int indices and JSON strings instead of
 * enums and objects. All three constructors end in an InitInfo, from which init sets the plugin
 * name and version, creates the manager and builds one banner view with a checked position and
 * mapped size. Banner show and hide run on the main thread through one cancellable job, so a later
 * request replaces a pending earlier one. The bridge registers itself with the manager's status
 * event only while it holds listeners, and passes each status change on as a JSON string.
 */
package com.cleversolutions.ads.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlagsDef
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.google.gson.Gson
import org.json.JSONObject

@Keep
class CASBridge @SuppressLint("MissingPermission") constructor(
    val activity: Activity,
    info: InitInfo
) : AdStatusListener {

    /**
     * Packs loose arguments into InitInfo; later, only demoMode equal to 1 turns on demo mode.
     */
    constructor(
        activity: Activity,
        appID: String?,
        @AdTypeFlagsDef adTypes: Int,
        pluginName: String?,
        pluginVersion: String?,
        demoMode: Int
    ) : this(
        activity,
        InitInfo(appID, adTypes, pluginName, pluginVersion, demoMode)
    )

    /**
     * Takes the settings as JSON; parseInitInfo returns a default InitInfo when parsing throws.
     */
    constructor(activity: Activity, json: String) : this(
        activity,
        parseInitInfo(json)
    )

    /**
     * Set once the banner has been added to the activity's content view; after that, show and hide
     * only switch its visibility.
     */
    private var bannerAttached = false
    /**
     * Main-thread job from the latest show or hide of the banner; each call cancels it before
     * posting its own.
     */
    private var visibleToggleJob: CASJob? = null

    /**
     * A null root is treated as having no listeners, which decides when the bridge joins or leaves
     * manager.onStatusChanged.
     */
    private val statusChangeListeners: CASEvent<CASBridgeStatusListener>

    /**
     * Instance of Mediation Manager, which provides all methods and properties to manage the mediation process.
     */
    private val manager: MediationManager

    /**
     * Banner ad view
     */
    private var banner: CASBannerView

    /**
     * Order matters: setBannerSize reads manager.bannerSize, so it runs only after the manager has
     * been assigned.
     */
    init {
        val settings = CAS.getSettings()
        settings.pluginPlatformName = info.pluginName
        settings.pluginPlatformVersion = info.pluginVersion
        (settings as AdsSettingsImpl).logPluginPlatform()
        statusChangeListeners = CASEvent()
        manager = CAS.initialize(activity, info.appID, info.adTypes, info.demoMode == 1)
        var position = AdPosition.BottomCenter
        // Out-of-range or BottomCenter values keep the default; for example bPosition 99 stays
        // BottomCenter.
        if (info.bPosition > -1 && info.bPosition != AdPosition.BottomCenter.ordinal && info.bPosition < adPositions.size) {
            position = adPositions[info.bPosition]
        }
        banner = CASBannerView(activity, manager, position)
        setBannerSize(info.bSizeW, info.bSizeH)
    }

    /**
     * Position on the screen placement CAS Banner.
     *
     * @see AdPosition
     */
    var bannerPositionId: Int
        get() = banner.getPosition().ordinal
        set(positionID) {
            // Accepts only 0 to size minus 1; for example -1 logs an error and returns before
            // setPosition, so the position is unchanged.
            banner.setPosition(
                if (positionID >= 0 && positionID <= AdPosition.values().size - 1) AdPosition.values()[positionID] else {
                    Log.e(
                        "CAS",
                        "Banner change position skipped. Position ID $positionID are not found."
                    )
                    return
                })
        }

    /**
     * Return current banner width.
     */
    val bannerWidth: Int
        get() = manager.bannerSize.width

    /**
     * Return current banner height.
     */
    val bannerHeight: Int
        get() = manager.bannerSize.height

    /**
     * Maps plugin size codes to AdSize: (0,0) does nothing, (-1,-1) means adaptive, (1,1) means
     * smart, and 320x50, 728x90 and 300x250 give the fixed sizes. Any other pair gives
     * AdSize.default, so (320,100) becomes default.
     */
    fun setBannerSize(width: Int, height: Int) {
        if (width == 0 && height == 0) return
        val current = manager.bannerSize
        val target = when (width) {
            -1 -> if (height == -1) {
                // Returns early and skips the comparison below; a banner that is already adaptive
                // is left as it is.
                if (!current.isAdaptive) manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
                return
            } else AdSize.default
            1 -> if (height == 1) AdSize.getSmartBanner(activity) else AdSize.default
            320 -> if (height == 50) AdSize.BANNER else AdSize.default
            728 -> if (height == 90) AdSize.LEADERBOARD else AdSize.default
            300 -> if (height == 250) AdSize.MEDIUM_RECTANGLE else AdSize.default
            else -> AdSize.default
        }
        // Assigns only when width or height differs, so an equal size is never set again.
        if (current.width != target.width || current.height != target.height) manager.bannerSize =
            target
    }

    /**
     * Banner index is handled here on the main thread; every other valid index goes to
     * manager.show.
     */
    fun show(typeIndex: Int, adCallback: AdCallback?) {
        if (typeIndex == AdType.Banner.ordinal) {
            visibleToggleJob?.cancel()
            // Attaches the banner once with MATCH_PARENT layout parameters, then only shows it;
            // bringToFront keeps it above views added later.
            visibleToggleJob = CASHandler.main {
                if (MediationAdapterRegistry.isDebugMode) Log.d("CAS", "CASBridge.show banner main thread")
                banner.setListener(adCallback)
                if (bannerAttached) {
                    banner.visibility = View.VISIBLE
                } else {
                    activity.addContentView(
                        banner,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    bannerAttached = true
                }
                banner.bringToFront()
            }
        } else {
            // An invalid index logs the error and shows nothing.
            val type = findAdType(typeIndex, "show") ?: return
            manager.show(type, adCallback)
        }
    }

    /**
     * Sets the position only when it differs; an invalid positionID is logged and ignored by the
     * setter.
     */
    fun refreshBannerView(positionID: Int, width: Int, height: Int) {
        if (bannerPositionId != positionID) bannerPositionId = positionID
        setBannerSize(width, height)
    }

    /**
     * Cancels a pending show. Before the first show the banner is not attached, so this job
     * changes nothing.
     */
    fun hideBanner() {
        visibleToggleJob?.cancel()
        visibleToggleJob = CASHandler.main {
            if (MediationAdapterRegistry.isDebugMode) Log.d("CAS", "CASBanner.hideBanner main thread")
            if (bannerAttached) banner.visibility = View.GONE
        }
    }

    /**
     * Add status change event handler for ad mediation networks.
     *
     * @param listener Event handler.
     */
    fun addStatusChangedListener(listener: CASBridgeStatusListener) {
        // The first listener makes the bridge subscribe to manager status changes.
        if (statusChangeListeners.root == null) manager.onStatusChanged.add(this)
        statusChangeListeners.add(listener)
    }

    /**
     * Remove event handler for ad mediation networks.
     *
     * @param listener Event handler.
     */
    fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
        statusChangeListeners.remove(listener)
        // Once the last listener is removed, the bridge unsubscribes from the manager.
        if (statusChangeListeners.root == null) manager.onStatusChanged.remove(this)
    }

    /**
     * Builds the JSON once and passes the same string to each listener.
     */
    override fun onAdStatusChanged(agent: AdStatusHandler) {
        val data = adStatusHandlerToString(agent, agent.adType.ordinal)
        statusChangeListeners.invoke {
            onAdStatusChanged(data)
        }
    }

    fun isEnabled(typeIndex: Int): Boolean {
        val type = findAdType(typeIndex, "isEnabled") ?: return false
        return manager.isEnabled(type)
    }

    fun enableAd(typeIndex: Int, value: Boolean) {
        val type = findAdType(typeIndex, "enableAd") ?: return
        manager.setEnabled(type, value)
    }

    /**
     * Finds the first order entry with the identifier and uses its position to index
     * getMediationStatus. When no entry matches or the agent there is null, it logs an error
     * instead.
     */
    fun toggleIgnoreModeFor(typeIndex: Int, identifier: String) {
        val type = findAdType(typeIndex, "toggleIgnoreModeFor") ?: return
        val order = manager.getMediationOrder(type)
        var index = -1
        for ((i, info) in order.withIndex()) {
            if (info.identifier == identifier) {
                index = i
                break
            }
        }
        if (index >= 0) {
            val agents = manager.getMediationStatus(type)
            val agent = agents[index]
            if (agent != null) {
                agent.toggleIgnoreMode()
                return
            }
        }
        Log.e(
            "CAS",
            "Ad Layer toggle ignore mode skipped. $identifier not found for $type"
        )
    }

    /**
     * Method returns the name of the last ad mediation network that was showing ads.
     *
     * @param typeIndex Ad type index.
     * @return `String` information about the Ad Mediation network.
     */
    fun getLastActiveMediation(typeIndex: Int): String {
        // Returns an empty string for an invalid index.
        return findAdType(typeIndex, "getLastActiveMediation")?.let {
            manager.getLastActiveMediation(it)
        } ?: ""
    }

    /**
     * Method returns the current status of the Ad Layer.
     *
     * @param typeIndex Ad type index.
     * @return `String` information about the Ad Layer.
     */
    fun getMediationStatus(typeIndex: Int): String {
        // Produces {"infos":[...]} with one object per agent joined by commas; an empty list gives
        // {"infos":[]}.
        val type = findAdType(typeIndex, "getMediationStatus") ?: return ""
        val agents = manager.getMediationStatus(type)
        val dataBuilder = StringBuilder()
        for ((index, agent) in agents.withIndex()) {
            if (index > 0) {
                dataBuilder.append(',')
            }
            dataBuilder.append(adStatusHandlerToString(agent, typeIndex))
        }
        return """{"infos":[$dataBuilder]}"""
    }

    /**
     * Method returns the current order of mediation networks for the current Ad Layer.
     *
     * @param typeIndex Ad type index.
     * @return `String` information about the Ad Mediation network.
     */
    fun getMediationOrder(typeIndex: Int): String {
        // Each entry becomes {"name":"<identifier>"}; for example, two networks give
        // {"infos":[{"name":"A"},{"name":"B"}]}.
        val type = findAdType(typeIndex, "getMediationStatus") ?: return ""
        val order = manager.getMediationOrder(type)
        val dataBuilder = StringBuilder()
        for ((index, info) in order.withIndex()) {
            if (index > 0) {
                dataBuilder.append(',')
            }
            dataBuilder.append("""{"name":"""")
            dataBuilder.append(info.identifier)
            dataBuilder.append("\"}")
        }
        return """{"infos":[$dataBuilder]}"""
    }

    @AdTypeFlagsDef
    val enabledAdTypes
        get() = manager.enabledAdTypes

    /**
     * Methods that checks if  ad type is ready to be shown.
     *
     * @return if specified ad type is ready to be shown or false otherwise.
     */
    fun isAdReady(typeIndex: Int): Boolean {
        // Returns false for an invalid index without asking the manager.
        val type = findAdType(typeIndex, "isAdReade") ?: return false
        return manager.isAdReady(type)
    }

    /**
     * A null agent, or one that is not a MediationAgent, gives only type and an empty name.
     * Otherwise it adds state, ready as 1 or 0, the error quoted by JSONObject.quote and the
     * version; for example {"type":1,"name":"X","state":0,"ready":1,...}.
     */
    private fun adStatusHandlerToString(agent: AdStatusHandler?, typeIndex: Int): String {
        return if (agent == null || agent !is MediationAgent) """{"type":$typeIndex,"name":""}"""
        else """{"type":$typeIndex,"name":"${agent.identifier}","state":${agent.currStatus},"ready":${if (agent.isAdCached) 1 else 0},"error":${JSONObject.quote(agent.error)},"version":"${agent.versionInfo}"}"""
    }

    /**
     * Because every parameter has a default, Kotlin generates a no-arg constructor, so keys
     * missing from the JSON keep these defaults. The defaults are adTypes 15, a BottomCenter
     * banner and 320x50, which maps to AdSize.BANNER.
     */
    @Keep
    class InitInfo(
        var appID: String? = null,
        @AdTypeFlagsDef
        var adTypes: Int = 15,
        var pluginName: String? = null,
        var pluginVersion: String? = null,
        var demoMode: Int = 0,
        var bPosition: Int = AdPosition.BottomCenter.ordinal,
        var bSizeW: Int = 320,
        var bSizeH: Int = 50
    )

    /**
     * Caches the enum values arrays once instead of copying them on every lookup.
     */
    private companion object {
        private val adTypes = AdType.values()
        private val adPositions = AdPosition.values()

        /**
         * Valid range is 0 to adTypes.size minus 1; typeIndex equal to adTypes.size logs with the
         * caller's method name and returns null.
         */
        private fun findAdType(typeIndex: Int, method: String): AdType? {
            if (typeIndex > -1 && typeIndex < adTypes.size) {
                return adTypes[typeIndex]
            } else {
                Log.e("CAS", "CASBridge.$method skipped. Not found AdType by index $typeIndex.")
                return null
            }
        }

        // Falls back to default settings when the JSON can't be parsed
        private fun parseInitInfo(json: String): InitInfo {
            return try {
                // Gson fills InitInfo fields by their JSON key names through reflection; @Keep on
                // InitInfo keeps those names intact after shrinking.
                Gson().fromJson(json, InitInfo::class.java)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched ", e)
                InitInfo()
            }
        }
    }
}
