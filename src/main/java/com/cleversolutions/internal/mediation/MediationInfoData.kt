/*
 * Holds one network's mediation entry: name, label, raw JSON settings and level. Equality and
 * hashing use only net and label, so entries that differ in settings or lvl are equal. The typed
 * getters parse settings on each call. Demo settings short-circuit them to the caller's demo
 * value, and a zero or empty field falls back to defVal or throws.
 */
package com.cleversolutions.internal.mediation

import androidx.annotation.Keep
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

@Keep
internal class MediationInfoData(
    override var net: String = "",
    override var label: String = "",
    override var settings: String = "",
    override var lvl: Int = 0
) : MediationInfo {

    /**
     * For example, net "A" with label "b" gives "A_b"; with no label it gives "A".
     */
    override val identifier: String
        get() = if (label.isEmpty()) net else "${net}_$label"

    override fun equals(other: Any?): Boolean {
        return other is MediationInfoData
                && this.net == other.net
                && this.label == other.label
    }

    override fun hashCode(): Int = 31 * net.hashCode() + label.hashCode()

    /**
     * A missing field and an explicit 0 are both treated as absent. Settings that are not a JSON
     * object make the JSONObject constructor throw JSONException.
     */
    override fun getInt(field: String, demo: Int, defVal: Int?): Int {
        if (isDemo) return demo
        val value = JSONObject(settings).optInt(field, 0)
        if (value == 0) {
            if (defVal != null) return defVal
            throw Error("Empty ID")
        }
        return value
    }

    /**
     * Same rules as getInt: a missing field or 0L returns defVal, or throws Error when defVal is
     * null.
     */
    override fun getLong(field: String, demo: Long, defVal: Long?): Long {
        if (isDemo) return demo
        val value = JSONObject(settings).optLong(field, 0L)
        if (value == 0L) {
            if (defVal != null) return defVal
            throw Error("Empty ID")
        }
        return value
    }

    override fun getString(field: String, demo: String, defVal: String?): String {
        if (isDemo) return demo
        // A missing field or an empty value counts as absent.
        val value = JSONObject(settings).optString(field, "")
        if (value.isEmpty()) {
            if (defVal != null) return defVal
            throw Error("Empty ID")
        }
        return value
    }

    /**
     * True only when settings equals demoId exactly.
     */
    override val isDemo: Boolean
        get() = settings == demoId

    override fun readSettings(): JSONObject {
        return JSONObject(settings)
    }

    override fun toString(): String {
        return if (settings.isEmpty()) "$identifier with no data" else "$identifier with $settings"
    }

    @Deprecated("Not used")
    fun isBlocked(): Boolean = false

    override fun setLoadingModeDefault(mode: Int) {}

    companion object {
        const val demoId = "DEMO"
    }
}
