/*
 * Holds the controller and the app's ad callback shared by all ad presenters. It turns integer
 * event codes into AdCallback calls and logs ad events to analytics. Subclasses call notifyShown
 * and notifyClicked, override the empty onShowFailed, onAdCompleted and onAdClosed hooks, and use
 * finished to stop handling events once a show has ended.
 */
package com.cleversolutions.internal.adhost

import android.os.Bundle

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.MediationManager2

internal abstract class BaseAdPresenter(
    val controller: MediationManager2,
    var callback: AdCallback?
) {

    protected var finished = false

    /**
     * The callback is copied to a local first, so clearing the field later does not affect a
     * dispatch already posted to the main handler; a null callback dispatches nothing.
     */
    protected fun dispatchCallback(type: Int, data: Any) {
        val callback = callback
        if (callback != null) {
            if (CAS.getSettings().isExecuteCallbacksInUIThread) {
                CASHandler.main {
                    invokeCallback(callback, type, data)
                }
            } else {
                invokeCallback(callback, type, data)
            }
        }
    }

    /**
     * Unknown codes do nothing. A wrong data type, such as a String passed with code 5, fails the
     * cast and is caught and logged like any exception the app's callback throws. For example,
     * code 4 with "Invalid cache" calls onShowFailed("Invalid cache") and then onClosed().
     */
    private fun invokeCallback(callback: AdCallback, type: Int, data: Any?) {
        callback.apply {
            try {
                // 0 clicked, 1 completed, 2 closed, 3 show failed,
                // 4 show failed and closed, 5 shown
                when (type) {
                    0 -> onClicked()
                    1 -> onComplete()
                    2 -> onClosed()
                    3 -> onShowFailed(data as String)
                    4 -> {
                        onShowFailed(data as String)
                        onClosed()
                    }
                    5 -> onShown(data as AdStatusHandler)
                }
            } catch (e: Throwable) {
                ErrorLogger.e("Callback: $type", e)
            }
        }
    }

    protected fun sendAnalytics(action: String, adapter: String) {
        if (MediationAdapterRegistry.consent != true && CAS.getSettings().analyticsCollectionEnabled) {
            val bundle = Bundle()
            bundle.putString("ad", controller.getAdType().name)
            bundle.putString("action", action)
            // An empty adapter identifier and a null or empty waterfall name are left out of the
            // bundle rather than sent as blank values.
            if (adapter.isNotEmpty()) {
                bundle.putString("adapter", adapter)
            }
            val waterfallName = controller.parent.settingsData.waterfallName
            if (waterfallName != null && waterfallName.isNotEmpty()) {
                bundle.putString("waterfall", waterfallName)
            }
            CASAnalytics.log("PSV_AdEvent", bundle)
        }
    }

    open fun onShowFailed(agent: MediationAgent, message: String, retryDelayMs: Long) {}

    fun notifyShown(agent: MediationAgent) {
        agent.log("Shown")
        // The key ends with the ad type name, so an Interstitial and a Rewarded show each keep
        // their own last network.
        PrefsStore.preferences().edit().putString("lastadsinfoshowmediation" + controller.getAdType().name, agent.network).apply()
        dispatchCallback(5, agent)
    }

    fun notifyClicked(agent: MediationAgent) {
        agent.log("Click")
        sendAnalytics("Click", agent.identifier)
        // The click code ignores its data, so an empty string is passed only because data cannot
        // be null.
        dispatchCallback(0, "")
    }

    open fun onAdCompleted(agent: MediationAgent) {}

    open fun onAdClosed(agent: MediationAgent) {}
}
