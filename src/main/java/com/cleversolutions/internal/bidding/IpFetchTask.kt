/*
 * Reads the device's public IP as plain text from a public web service over HTTP into
 * NetworkHelper.userIP; a failure is logged and leaves the old value.
 */
package com.cleversolutions.internal.bidding

import android.util.Log
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import java.net.URL

internal object IpFetchTask : Runnable {
    override fun run() {
        try {
            NetworkHelper.userIP = URL("http://whatismyip.akamai.com").readText()
            if (MediationAdapterRegistry.isDebugMode)
                Log.d("CAS", "Public API return User IP: ${NetworkHelper.userIP}")
        } catch (ex: Throwable) {
            ErrorLogger.e("Call public API to find global IP", ex)
        }
    }
}
