/*
 * Runnable that logs an integration report under the tag CAS. It logs the package and SDK version,
 * whether INTERNET and ACCESS_NETWORK_STATE are declared, and then one status line for each
 * AdNetwork value.
 */
package com.cleversolutions.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.adapters.AdapterRegistry
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationAdapterRegistry

/**
 * Checks the permissions the app declares and each network's SDK and adapter, and logs the
 * results.
 */
internal class IntegrationValidator(activity: Activity) : Runnable {

    /**
     * Only the application context is kept, so the validator holds no reference to the activity.
     */
    private val context = activity.applicationContext

    override fun run() {
        Log.i("CAS", "Integration validation of ${context.packageName}, CAS ${CAS.getSDKVersion()}")
        val declared = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        for (permission in arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)) {
            Log.i("CAS", "Permission $permission: " + if (permission in declared) "declared" else "MISSING")
        }
        for (net in AdNetwork.values()) {
            // Only a true result queries the adapter. Anything thrown there is reported as its
            // text instead of ending the loop.
            val status = when (AdapterRegistry.isSdkAvailable(net)) {
                null -> "no adapter in this library"
                false -> "SDK missing"
                true -> try {
                    val adapter = MediationAdapterRegistry.getAdapter(net)
                    if (adapter == null) "adapter missing"
                    else adapter.getVerifyError().ifEmpty { "ready, " + adapter.versionAndVerify }
                } catch (e: Throwable) {
                    "error $e"
                }
            }
            Log.i("CAS", "Network [$net]: $status")
        }
    }
}
