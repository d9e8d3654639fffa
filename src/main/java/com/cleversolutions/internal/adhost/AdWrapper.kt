/*
 * Wraps one banner mediation agent so a banner container can show, hide and dispose its view,
 * while the inherited presenter logic reports shows and delivers callbacks. attachToContainer
 * moves the agent's view into the container, makes it visible, resumes the agent and reports the
 * show. pauseAndRemove undoes that, and destroy detaches the callback and listeners before
 * disposing the ad. Each step catches Throwable and logs a warning on the agent, so a failing
 * network view never throws to the caller.
 */
package com.cleversolutions.internal.adhost

import android.view.View
import android.view.ViewGroup

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.BannerViewImpl
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.mediation.MediationListener
import com.cleversolutions.internal.mediation.MediationManager2

internal class AdWrapper(
    val agent: MediationBannerAgent,
    controller: MediationManager2,
    callback: AdCallback?
) : BaseAdPresenter(controller, callback) {

    fun setLoadListener(listener: MediationListener?) {
        agent.loadListener = listener
    }

    /**
     * Pausing and view removal are in separate try blocks, so the view is still taken out of the
     * container even when pause throws.
     */
    @MainThread
    fun pauseAndRemove(container: BannerViewImpl) {
        try {
            agent.pause()
            agent.view?.visibility = View.GONE
        } catch (e: Throwable) {
            agent.warning("Exception on pause: $e")
        }
        try {
            container.removeView(agent.view)
        } catch (e: Throwable) {
            agent.warning("Remove all View from container: $e")
        }
    }

    @MainThread
    fun onBannerClosed() {
        try {
            callback?.onClosed()
        } catch (e: Throwable) {
            agent.warning("On banner closed: $e")
        }
    }

    @MainThread
    fun destroy() {
        // Clearing the callback first means any event the agent still reports finds a null
        // callback, which dispatchCallback skips.
        callback = null
        finished = true
        agent.loadListener = null
        agent.contentListener = null
        try {
            agent.disposeAd()
        } catch (e: Throwable) {
            agent.warning("Exception on destroy: $e")
        }
    }

    val isRefreshPaused: Boolean
        get() = agent.refreshPaused.get()

    /**
     * Medium rectangle banners never count as refreshable, even when the agent itself is
     * refreshable.
     */
    val canRefresh: Boolean
        get() = agent.refreshable && agent.size != AdSize.MEDIUM_RECTANGLE

    val isOverpriced: Boolean
        get() = agent.isOverpriced

    @MainThread
    fun attachToContainer(container: BannerViewImpl): Boolean {
        try {
            // A null view throws here and is caught below, so the method returns false.
            val view = agent.view!!
            val parent = view.parent
            if (parent != null) {
                // A view already in this container returns true at once, without resuming the
                // agent or reporting the show again.
                if (parent === container) return true
                // Android's addView throws when the child still has a parent, so a failed removal
                // ends in the catch below and a false result.
                try {
                    (parent as ViewGroup).removeView(view)
                } catch (e: Throwable) {
                    ErrorLogger.e("Remove banner from parent", e)
                }
            }
            container.addView(view)
            view.visibility = View.VISIBLE
            agent.resume()
            notifyShown(agent)
        } catch (e: Throwable) {
            agent.warning("Attach banner view: $e")
            return false
        }
        return true
    }

    fun log(message: String) {
        agent.log(message, false)
    }
}
