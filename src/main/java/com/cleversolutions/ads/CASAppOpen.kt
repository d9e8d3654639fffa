/*
 * Looks up an app-open adapter, caches it, and then loads and shows ads through it. The lookup is
 * posted to CASHandler, while the load and all failure callbacks go to its main thread. show has
 * nothing to use until a loadAd has stored an adapter.
 */
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationAdapterRegistry

/**
 * App-open ad of one AdMob ad unit, served by the AdMob adapter when the app has it.
 */
class CASAppOpen(val adUnitId: String) {

    private var adapter: AppOpenAdAdapter? = null

    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?) {
        CASHandler.post {
            // A cached adapter is reused. Otherwise a missing registry entry throws at !!, and
            // that is reported as error code 1.
            runCatching { adapter ?: MediationAdapterRegistry.getAdapter("AdMob")!!.initAppOpenAd(adUnitId, this) }
                .onSuccess {
                    adapter = it
                    CASHandler.main { it.loadAd(context, landscape, callback) }
                }
                .onFailure { CASHandler.main { callback?.onAdFailedToLoad(AdError(1, "No AdMob adapter: $it")) } }
        }
    }

    fun show(activity: Activity, callback: AdCallback?) {
        val ad = adapter
        // Before any successful loadAd there is no adapter, so show fails at once with "Not
        // ready".
        if (ad == null) callback?.onShowFailed("Not ready") else ad.show(activity, callback, false)
    }

    /**
     * False both when there is no adapter and when the adapter holds no ad.
     */
    fun isAdAvailable() = adapter?.isAdAvailable() == true
}
