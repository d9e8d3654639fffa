package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * One network line of the remote settings: network, label, its JSON settings and waterfall level.
 * Settings "DEMO" make the getters return the adapter's test ids.
 */
interface MediationInfo {
    var net: String
    var label: String
    /**
     * When set to "DEMO", every getter returns its demo argument instead of reading the JSON.
     */
    var settings: String
    var lvl: Int

    val identifier: String

    val isDemo: Boolean

    /**
     * The field of settings, demo in demo mode; a missing or 0 value gives defVal, or throws
     * Error("Empty ID") when defVal is null.
     */
    fun getInt(field: String, demo: Int, defVal: Int?): Int

    fun getLong(field: String, demo: Long, defVal: Long?): Long

    fun getString(field: String, demo: String, defVal: String?): String

    fun readSettings(): JSONObject

    fun setLoadingModeDefault(mode: Int)
}
