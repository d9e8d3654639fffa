package com.cleversolutions.basement

import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.android.CAS

/**
 * Ad events for analytics, written to Logcat while analytics collection is enabled.
 */
object CASAnalytics {
    fun log(event: String, params: Bundle) {
        // With collection disabled the event is dropped, not queued.
        if (CAS.settings.analyticsCollectionEnabled) Log.i("CAS", "Analytics $event $params")
    }

    /**
     * Logged as event PSV_AdError with keys ad, action and reason.
     */
    fun logError(adType: String, action: String, reason: String) {
        log("PSV_AdError", Bundle().apply {
            putString("ad", adType)
            putString("action", action)
            putString("reason", reason)
        })
    }
}
