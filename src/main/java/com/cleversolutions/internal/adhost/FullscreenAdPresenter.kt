/*
 * Runs fullscreen ad shows through one static current presenter that every instance shares. show
 * marks this presenter as current, makes it the agent's content listener and starts the ad, and
 * the agent then reports completion, close or failure back to it. Close and failure both set
 * finished, clear current and detach the listener, so later or duplicate events for this presenter
 * are ignored. A failed show puts the agent into a retry delay, disposes it and asks the
 * controller to show again. Actions queued while an ad is on screen run once it closes.
 */
package com.cleversolutions.internal.adhost

import android.app.Activity

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdFrequency
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.MediationManager2

internal class FullscreenAdPresenter(
    controller: MediationManager2,
    callback: AdCallback?
) : BaseAdPresenter(controller, callback) {

    private var shownTime: Long = 0L
    private var agent: MediationAgent? = null
    /**
     * Keeps the completion callback, code 1, to at most one dispatch per presenter.
     */
    private var rewardGranted = false

    /**
     * Only sets finished and reports the failure; current and the agent's listener are left as
     * they are.
     */
    fun notifyShowFailed(message: String) {
        finished = true
        dispatchCallback(3, message)
    }

    override fun onAdCompleted(agent: MediationAgent) {
        // Only a Rewarded ad that is still current and not yet finished reports completion here.
        if (!finished && !rewardGranted && this === current
            && controller.getAdType() === AdType.Rewarded
        ) {
            rewardGranted = true
            agent.log("Completed")
            dispatchCallback(1, "")
        }
    }

    override fun onAdClosed(agent: MediationAgent) {
        if (!finished && this === current) {
            finished = true
            current = null
            this.agent = null
            agent.contentListener = null
            agent.log("Closed")
            sendAnalytics("Closed", agent.identifier)
            if (controller.getAdType() === AdType.Interstitial) {
                MediationAdapterRegistry.lastInterstitialCloseTime.set(System.currentTimeMillis())
                // An interstitial reports completion on close if it has not already, so the app
                // sees completed before closed.
                if (!rewardGranted) {
                    rewardGranted = true
                    dispatchCallback(1, "")
                }
            } else {
                AdFrequency.onNonInterstitialClosed()
            }

            // Pending actions run and readiness is checked before the closed callback is
            // dispatched.
            runPendingActions()
            controller.checkReadiness()

            dispatchCallback(2, "")
        }
    }

    fun show(agent: MediationAgent) {
        try {
            // current is set before the readiness check so that the this === current guard in
            // onShowFailed passes for both failure paths below.
            current = this
            if (agent.isAdReady()) {
                agent.log("Try show")
                this.agent = agent
                agent.contentListener = this
                sendAnalytics("TryShow", agent.identifier)
                shownTime = System.currentTimeMillis()
                agent.tryShowAd()
            } else {
                // A cache that is not ready retries after 60000 ms; an exception during the show
                // uses 120000 ms.
                onShowFailed(agent, "Invalid cache", 60000L)
            }
        } catch (e: Throwable) {
            onShowFailed(agent, e.message ?: e.javaClass.name, 120000L)
        }
    }

    override fun onShowFailed(agent: MediationAgent, message: String, retryDelayMs: Long) {
        if (!finished && this === current) {
            finished = true
            current = null
            this.agent = null
            agent.contentListener = null
            agent.warning("Show failed: $message")
            if (message.isNotEmpty()) {
                sendAnalytics("Fail:$message", agent.identifier)
            }
            agent.setMessage(message)
            agent.onRequestFailed(retryDelayMs, 3)
            agent.safeDisposeAd()
            controller.dispatchStatus(agent)
            // The show is retried with the same callback, using the controller's context only when
            // it is an Activity and null otherwise.
            controller.showAd(controller.getContextRef().get() as? Activity,
                callback, false)
        }
    }

    companion object {
        /**
         * A new show overwrites this slot, so events still arriving for an earlier presenter fail
         * the this === current checks.
         */
        private var current: FullscreenAdPresenter? = null
        /**
         * A HashSet keeps only one copy when the same Runnable instance is added twice.
         */
        private val pendingActions = HashSet<Runnable>()

        fun getCurrentNetwork(): String? {
            return current?.agent?.network
        }

        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }

        fun isShowing(): Boolean {
            return current != null
        }

        /**
         * A HashSet gives no fixed run order. Each action's exception is logged so the rest still
         * run, and the set is emptied afterwards, so each action runs only once.
         */
        fun runPendingActions() {
            if (pendingActions.isNotEmpty()) {
                pendingActions.forEach { action ->
                    try {
                        action.run()
                    } catch (e: Throwable) {
                        ErrorLogger.e("Resume action after ad closes", e)
                    }
                }
                pendingActions.clear()
            }
        }
    }
}
