/*
 * Holds the process-wide map of mediation adapters keyed by network name, plus shared flags read
 * by the bidding and mediation code. createAdapters fills the map lazily when getAdapter,
 * getAdapterStatus, buildBiddingRequest or initSecondProcess finds it empty, in AdNetwork.values()
 * order. Changes such as debug mode and muting are pushed to each initialized adapter, with each
 * adapter's exception caught and logged so the loop continues. initSecondProcess passes the
 * context to every adapter and then empties the map.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import androidx.annotation.WorkerThread
import com.cleversolutions.adapters.AdapterRegistry
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.DebugLogSink
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.NoOpAdapter
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicLong

internal object MediationAdapterRegistry {

    /**
     * If true, debug messages are printed to the log.
     */
    val isDebugMode: Boolean
        get() = debugMode

    @get:WorkerThread
    val failedNetworks: MutableList<String> = ArrayList()

    private val adapters = LinkedHashMap<String, MediationAdapter>()
    private var debugMode = false

    var config: Map<String, String>? = null

    var userID = ""

    var sessionId: String = ""

    val lastInterstitialCloseTime = AtomicLong(0)

    var logger: DebugLogSink? = null

    /**
     * The test-ad mode flag, set by the manager builder's withTestAdMode.
     */
    var consent: Boolean? = null

    /**
     * Acts only on a change; the new value is forwarded to initialized adapters.
     */
    fun setDebugMode(value: Boolean) {
        if (debugMode != value) {
            ErrorLogger.w("Native debug mode changed to $value")
            debugMode = value
            adapters.forEach { item ->
                try {
                    if (item.value.isInitialized)
                        item.value.onDebugModeChanged(value)
                } catch (ex: Throwable) {
                    ErrorLogger.e("Build bidding request " + item.value.net, ex)
                }
            }
        }
    }

    fun setMuteAdSounds(value: Boolean) {
        adapters.forEach { item ->
            try {
                if (item.value.isInitialized)
                    item.value.onMuteAdSoundsChanged(value)
            } catch (ex: Throwable) {
                ErrorLogger.e("Build bidding request " + item.value.net, ex)
            }
        }
    }

    /**
     * Does not create adapters, so it does nothing before the map is filled.
     */
    fun initEarlyAdapters() {
        adapters.forEach { item ->
            if (item.value.isEarlyInit)
                item.value.initialize()
        }
    }

    @WorkerThread
    fun createAdapters() {
        if (adapters.isNotEmpty()) return
        // Space-separated names in the "blockNets" config entry; a network is blocked only on an
        // exact match.
        val blockedNets = config?.get("blockNets")?.split(' ')
        AdNetwork.values().forEach { net ->
            var error: String
            try {
                if (blockedNets != null && blockedNets.contains(net)) {
                    error = "Network in black list"
                } else {
                    val sdkAvailable = AdapterRegistry.isSdkAvailable(net)
                    if (sdkAvailable != null) {
                        if (!sdkAvailable) {
                            error = "SDK Not Found"
                        } else {
                            val adapter = AdapterRegistry.createAdapter(net)
                            if (adapter != null) {
                                adapters[net] = adapter
                                return@forEach
                            }
                            error = "Adapter Not Found"
                        }
                    } else {
                        // A null availability skips the network without any log line.
                        return@forEach
                    }
                }
            } catch (ex: NoClassDefFoundError) {
                error = "SDK Not Found"
            } catch (ex: ClassNotFoundException) {
                error = "Adapter Not Found"
            } catch (ex: Throwable) {
                error = ex.toString()
            }
            ErrorLogger.d("Create [$net]: $error")
        }
    }

    @WorkerThread
    fun getAdapter(network: String): MediationAdapter? {
        if (adapters.isEmpty()) createAdapters()
        return adapters[network]
    }

    fun hasAdapter(network: String): Boolean {
        return getAdapter(network) != null
    }

    @WorkerThread
    fun getAdapterStatus(): String {
        if (adapters.isEmpty()) createAdapters()
        // One character per network in AdNetwork order, '1' for a real adapter and '0' for missing
        // or NoOpAdapter: three networks with only the second present give "010".
        return String(CharArray(AdNetwork.values().size) { index ->
            val adapter = adapters[AdNetwork.values()[index]]
            if (adapter != null && adapter !is NoOpAdapter) '1' else '0'
        })
    }

    /**
     * Fills appID from adsData only when empty, then applies eCPM for types 0 to 2;
     * prepareSettings errors are logged, not thrown.
     */
    fun applySettings(info: MediationInfoData, adsData: AdsSettingsData, providerIndex: Int) {
        val adapter = getAdapter(info.net) ?: return
        if (adapter.appID.isEmpty()) {
            val appId = when (adapter.net) {
                "MAX" -> adsData.applovin_app_id
                "AdMob" -> adsData.admob_app_id
                "IronSource" -> adsData.ironsource_app_id
                "AppLovin" -> adsData.applovin_app_id
                else -> null
            }
            if (appId != null)
                adapter.appID = appId
        }
        for (type in 0..2) applyEcpm(adapter, type, adsData, providerIndex)
        try {
            adapter.prepareSettings(info)
        } catch (ex: Throwable) {
            ErrorLogger.d("Apply settings [" + info.identifier + "] with error: " + ex)
        }
    }

    private fun applyEcpm(adapter: MediationAdapter, type: Int, adsData: AdsSettingsData, providerIndex: Int) {
        val ecpmArr = when (type) {
            0 -> adsData.bEcpm // Banner
            1 -> adsData.iEcpm // Interstitial
            2 -> adsData.rEcpm // Rewarded
            else -> return
        }
        // providerIndex indexes the per-type array; an index past its end leaves the adapter's value
        // unchanged.
        if (providerIndex < ecpmArr.size) {
            val ecpm = ecpmArr[providerIndex]
            // A positive value is averaged with an existing one (2.0 and 4.0 give 3.0) or taken as
            // is when the stored value is 0; values at or below 0 are ignored.
            if (ecpm > 0) adapter.adTypeECPM[type] = if (adapter.adTypeECPM[type] != 0f) (adapter.adTypeECPM[type] + ecpm) * 0.5f else ecpm
        }
    }

    @Throws(JSONException::class)
    fun buildBiddingRequest(settings: JSONObject, type: AdType): JSONObject {
        // Every adapter writes into one shared object; an empty result is returned bare, otherwise
        // it is wrapped under "adNetworks".
        if (adapters.isEmpty()) createAdapters()

        val result = JSONObject()
        adapters.forEach { adapter ->
            try {
                adapter.value.buildBiddingRequest(settings, type, result)
            } catch (ex: Throwable) {
                ErrorLogger.e("Build bidding request " + adapter.value.net, ex)
            }
        }
        if (result.length() == 0) return result
        val body = JSONObject()
        body.put("adNetworks", result)
        return body
    }

    fun initSecondProcess(context: Context) {
        if (adapters.isEmpty()) createAdapters()
        adapters.forEach { adapter ->
            try {
                adapter.value.onInitSecondProcess(context)
            } catch (ex: Throwable) {
                ErrorLogger.e("Init second process " + adapter.value.net, ex)
            }
        }
        // After clearing, the next getAdapter call creates the adapters again.
        adapters.clear()
    }
}
