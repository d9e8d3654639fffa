package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.internal.mediation.MediationAdapterRegistry

/**
 * Log facade of the SDK under the tag "CAS"; debug lines are written only in debug mode.
 */
internal object ErrorLogger {

    fun e(message: String, t: Throwable? = null) {
        // Errors and warnings are always written, whatever the debug mode.
        Log.e("CAS", message, t)
    }

    fun w(message: String) {
        Log.w("CAS", message)
    }

    fun d(message: String) {
        if (MediationAdapterRegistry.isDebugMode) Log.d("CAS", message)
    }
}
