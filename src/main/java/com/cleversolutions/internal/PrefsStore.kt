package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.MediationHost
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The SDK's one preferences file: advertising id, last received settings per manager id.
 */
internal object PrefsStore {

    /**
     * First delay before a failed request is retried.
     */
    fun defaultRetryDelay(): Long = 10000L

    /**
     * Read through contextProvider, so AdsServiceLocator.init must have run; before it, the
     * lateinit throws.
     */
    fun preferences(): SharedPreferences = AdsServiceLocator.contextProvider.context
        .getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty string, never null.
     */
    fun getString(key: String): String = preferences().getString(key, "") ?: ""

    /**
     * The settings last received for the manager id, or null if none were saved.
     */
    fun readSettings(managerID: String): AdsSettingsData? = preferences()
        .getString("settings_$managerID", null)?.let { Gson().fromJson(it, AdsSettingsData::class.java) }

    object TimingUtils {
        private var privacy: String? = null
        private var cancelNetLvl = 0

        /**
         * Time for a round of network requests; one request may take a sixth of it.
         */
        fun timeout(): Long = 30000L

        fun setPrivacy(privacy: String?) {
            this.privacy = privacy
        }

        fun setCancelNetLvl(level: Int) {
            cancelNetLvl = level
        }

        /**
         * The server's base URL is the mediation extra "settingsUrl"; without one, null: no request.
         */
        fun buildSettingsUrl(managerID: String): String? {
            val base = MediationAdapterRegistry.config?.get("settingsUrl") ?: return null
            // Trailing slashes are dropped and the id is URL-encoded; e.g. base "x/" and id "a b"
            // give "x/a+b".
            return base.trimEnd('/') + '/' + URLEncoder.encode(managerID, "UTF-8")
        }

        /**
         * False without a network. Otherwise fetches the settings on the IO thread, saves the JSON
         * for the manager id and hands the parsed data, or null on failure, to the host.
         */
        fun requestSettings(host: MediationHost, url: String): Boolean {
            // false tells the caller nothing was queued and updateSettings will not be called.
            if (!CASHandler.isNetworkConnected()) return false
            CASHandler.postIO {
                var data: AdsSettingsData? = null
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    // 10 s each for connect and read, a third of timeout().
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    try {
                        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                            val json = conn.inputStream.bufferedReader().use { it.readText() }
                            data = Gson().fromJson(json, AdsSettingsData::class.java)
                            // The JSON is saved only after it parsed, so a body Gson rejects is
                            // never stored.
                            preferences().edit().putString("settings_" + host.managerID, json).apply()
                        } else {
                            ErrorLogger.w("Remote settings of ${host.managerID}: HTTP ${conn.responseCode}")
                        }
                    } finally {
                        // Runs on success, on a non-200 code and when reading fails.
                        conn.disconnect()
                    }
                } catch (e: Throwable) {
                    ErrorLogger.e("Remote settings request failed", e)
                }
                // Reached on every path, with null after any failure, and called on the IO thread.
                host.updateSettings(data)
            }
            return true
        }

        fun getDebugInfo(context: Context): String = "Debug info: app ${context.packageName}, " +
                "privacy $privacy, cancel level $cancelNetLvl, adapters ${MediationAdapterRegistry.getAdapterStatus()}"
    }
}
