package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

/**
 * A network's app-open ad, made by MediationAdapter.initAppOpenAd for a CASAppOpen.
 */
interface AppOpenAdAdapter {
    fun isAdAvailable(): Boolean

    /**
     * The callback is nullable, so implementations must cope with loading when no one waits for
     * the result.
     */
    fun loadAd(context: Context, asLandscape: Boolean, callback: LoadAdCallback?)

    fun show(activity: Activity, callback: AdCallback?, isImmersiveMode: Boolean)
}
