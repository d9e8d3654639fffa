/*
 * Connects the CAS mediation layer to the IronSource SDK in demand-only mode. prepareSettings
 * reads the app id and decides whether rewarded video is enabled. initMain then passes privacy,
 * user and targeting settings to the SDK and starts it. initInterstitial and initRewarded create
 * one agent per ad unit id and record it in a map on the main thread, so that listener callbacks,
 * which carry only an ad id, reach the matching agent. The adapter also forwards activity resume
 * and pause to the SDK, and forwards SDK logs while debug mode is on.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceAdapter : MediationAdapter("IronSource"), ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener, Application.ActivityLifecycleCallbacks, LogListener {

    /**
     * Only prepareSettings sets this, and only ever to true; initMain reads it to decide whether
     * the rewarded video unit is passed to initISDemandOnly, so prepareSettings has to run first
     * to have any effect.
     */
    private var rewardedEnabled = false

    /** adId Interstitial agents map */
    private val interstitialAgents = mutableMapOf<String, InterstitialAgent>()

    /** adId Rewarded video agents map */
    private val rewardedAgents = mutableMapOf<String, RewardedAgent>()

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    override fun getRequiredVersion(): String = "7.1.11"

    /**
     * An empty string means no error; the only failure checked is an empty appID.
     */
    override fun getVerifyError(): String {
        if (appID.isEmpty()) return "App Id is empty"
        return ""
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // The agent is keyed by this id, so a second unit with the same id replaces the earlier
        // map entry and callbacks then reach only the newer agent.
        val agent = InterstitialAgent(info.getString("inter_Id", "0", null))
        // Store Ads Unit keys inside Map for access from callbacks
        CASHandler.main { interstitialAgents[agent.adId] = agent }
        return agent
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val agent = RewardedAgent(info.getString("reward_Id", "0", null))
        // Store Ads Unit keys inside Map for access from callbacks
        CASHandler.main { rewardedAgents[agent.adId] = agent }
        return agent
    }

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty())
            // appID is filled only while it is still empty, so a value set earlier wins over the
            // one in settings.
            appID = info.getString("appId", "85460dcd", "")

        // Rewarded video unit is initialized only in demo mode
        // or when a rewarded ad unit is configured
        if (!rewardedEnabled) {
            // Once true it stays true across later calls, so any single info in demo mode or
            // carrying "reward_Id" enables rewarded video.
            rewardedEnabled = info.isDemo || info.readSettings().has("reward_Id")
        }
    }

    override fun initMain() {
        // Set Activity observer for validate different Activity states
        contextService.activity.application.registerActivityLifecycleCallbacks(this)

        // Runs before initialization so the adapter debug flag and the log listener are in place
        // when the SDK starts.
        onDebugModeChanged(settings.debugMode)

        // Set Custom User ID
        if (userID.isNotEmpty()) {
            IronSource.setUserId(userID)
        }

        // Set Events Listeners
        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)

        // The "IS_ccpa" meta value wins: "0" sends do_not_sell "false" and any other value sends
        // "true". Without it, ccpaStatus 0 sends nothing, 2 sends "false" and any other nonzero
        // value sends "true"; for example ccpaStatus 1 gives "true".
        val ccpa = getMetaData("IS_ccpa")
        if (ccpa != null) {
            IronSource.setMetaData("do_not_sell", if (ccpa == "0") "false" else "true")
        } else if (settings.ccpaStatus != 0) {
            IronSource.setMetaData(
                "do_not_sell",
                if (settings.ccpaStatus == 2) "false" else "true"
            )
        }

        // Set Tag for Child audience
        if (settings.taggedAudience != 0) {
            // taggedAudience 1 sends "true", any other nonzero value sends "false", and 0 leaves
            // the key unset.
            IronSource.setMetaData(
                "is_child_directed",
                if (settings.taggedAudience == 1) "true" else "false"
            )
        }

        // An "IS_gdpr" value of "1" grants consent and any other value denies it; without it,
        // userConsent 1 grants, any other nonzero value denies and 0 sets nothing.
        val gdpr = getMetaData("IS_gdpr")
        if (gdpr != null) {
            IronSource.setConsent(gdpr == "1")
        } else if (settings.userConsent != 0) {
            IronSource.setConsent(settings.userConsent == 1)
        }

        // The segment is applied only if age or gender is known; gender values other than 1 and 2
        // are ignored. Any throwable is logged as a warning so initialization still continues.
        try {
            val targetOptions = CAS.getTargetingOptions()
            val segment = IronSourceSegment()
            var apply: Boolean = false
            if (targetOptions.age != 0) {
                segment.setAge(targetOptions.age)
                apply = true
            }
            if (targetOptions.gender == 1) {
                segment.setGender("male")
                apply = true
            } else if (targetOptions.gender == 2) {
                segment.setGender("female")
                apply = true
            }
            if (apply) IronSource.setSegment(segment)
        } catch (e: Throwable) {
            warning("Set Segment failed: $e")
        }
        // Pass Activity to SDK
        contextService.activityOrNull?.let {
            // Gives the SDK's context provider the current activity, if there is one, before the
            // SDK starts.
            ContextProvider.getInstance().updateActivity(it)
        }

        // Init Partner SDK with Interstitial and Rewarded Ads Units
        if (rewardedEnabled) {
            // The interstitial unit is always initialized; the rewarded unit is added only when
            // rewardedEnabled is true.
            IronSource.initISDemandOnly(
                contextService.application,
                appID,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO
            )
        } else {
            IronSource.initISDemandOnly(contextService.application, appID, IronSource.AD_UNIT.INTERSTITIAL)
        }
        onInitializeDelayed()
    }

    /**
     * Passing false turns adapter debug off but does not remove a log listener set by an earlier
     * call with true.
     */
    override fun onDebugModeChanged(debugMode: Boolean) {
        IronSource.setAdaptersDebug(debugMode)
        if (debugMode) {
            IronSource.setLogListener(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            // Activities whose local class name starts with "com.ironsource.sdk." are not
            // forwarded; any throwable is logged under the "CAS" tag instead of propagating into
            // the lifecycle dispatch.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onResume(activity)
            }
        } catch (t: Throwable) {
            Log.e("CAS", "Catch IronSource:" + t.javaClass.name, t)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            // Uses the same activity filter and error handling as onActivityResumed, for pause.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onPause(activity)
            }
        } catch (t: Throwable) {
            Log.e("CAS", "Catch IronSource:" + t.javaClass.name, t)
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    //------------------  Interstitial callbacks ---------------------

    override fun onInterstitialAdClosed(adId: String?) {
        // A null id, or an id that was never registered, finds no agent, and the safe call drops
        // the event.
        interstitialAgents[adId]?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(adId: String?, error: IronSourceError?) {
        reportLoadError(interstitialAgents[adId], error)
    }

    override fun onInterstitialAdOpened(adId: String?) {
        interstitialAgents[adId]?.onAdShown()
    }

    override fun onInterstitialAdShowFailed(adId: String?, error: IronSourceError?) {
        // When the error or its message is null, the agent gets the text "Empty error".
        interstitialAgents[adId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onInterstitialAdClicked(adId: String?) {
        interstitialAgents[adId]?.onAdClicked()
    }

    override fun onInterstitialAdReady(adId: String?) {
        interstitialAgents[adId]?.onAdLoaded()
    }

    //------------------  RewardedVideos callbacks -------------------

    override fun onRewardedVideoAdRewarded(adId: String?) {
        // The reward is reported to the agent as onAdCompleted, separately from the close event.
        rewardedAgents[adId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdClosed(adId: String?) {
        rewardedAgents[adId]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadSuccess(adId: String?) {
        rewardedAgents[adId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdLoadFailed(adId: String?, error: IronSourceError?) {
        reportLoadError(rewardedAgents[adId], error)
    }

    override fun onRewardedVideoAdOpened(adId: String?) {
        rewardedAgents[adId]?.onAdShown()
    }

    override fun onRewardedVideoAdShowFailed(adId: String?, error: IronSourceError?) {
        rewardedAgents[adId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onRewardedVideoAdClicked(adId: String?) {
        rewardedAgents[adId]?.onAdClicked()
    }

    /**
     * Turns an IronSource error code into one onAdFailedToLoad call; a null agent means an unknown
     * ad id, and nothing is reported. For example, code 509 gives "No Fill" with no second
     * argument, 1004 gives "Empty Waterfall" with 180f, and a null error falls to the else branch
     * with a null message.
     */
    private fun reportLoadError(agent: MediationAgent?, error: IronSourceError?) {
        if (agent == null) return
        when (error?.errorCode) {
            1004 -> agent.onAdFailedToLoad("Empty Waterfall", 180f)
            508 -> agent.onAdFailedToLoad(
                "Init failed",
                360f
            )
            509, 510, 606, 610 -> agent.onAdFailedToLoad("No Fill")
            527, 506 -> agent.onAdFailedToLoad(
                error.errorMessage,
                180f
            )
            520 ->
                agent.onAdFailedToLoad("No Internet")
            600 ->
                agent.onAdFailedToLoad(error.errorMessage, 10f)
            else -> agent.onAdFailedToLoad(error?.errorMessage)
        }
    }

    override fun onLog(
        tag: IronSourceLogger.IronSourceTag?,
        message: String?,
        logLevel: Int
    ) {
        // Null messages are dropped; tag and logLevel are not checked, so messages of every level
        // are forwarded.
        message?.let { log(it) }
    }


    /**
     * The agent for one interstitial unit id: it loads through findActivity and shows through the
     * static demand-only calls for its adId.
     */
    private class InterstitialAgent(val adId: String) : MediationAgent() {
        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()
        override fun isShowWithoutNetwork(): Boolean = false

        /**
         * Both checks must pass; if the base agent or the SDK reports not ready, the ad is not
         * ready.
         */
        override fun isAdReady(): Boolean = super.isAdReady() && IronSource.isISDemandOnlyInterstitialReady(adId)

        override fun requestAd() {
            IronSource.loadISDemandOnlyInterstitial(findActivity(), adId)
        }

        /**
         * When the agent's context is an Activity, the SDK's activity is updated before showing;
         * for any other context the update is skipped but the show call is still made.
         */
        override fun showAd() {
            (context as? Activity)?.let {
                ContextProvider.getInstance().updateActivity(it)
            }
            IronSource.showISDemandOnlyInterstitial(adId)
        }
    }

    /**
     * The rewarded-video counterpart of InterstitialAgent, with the same ready, load and show
     * pattern; its events reach it through rewardedAgents.
     */
    private class RewardedAgent(val adId: String) : MediationAgent() {
        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()
        override fun isShowWithoutNetwork(): Boolean = false

        override fun isAdReady(): Boolean = super.isAdReady() && IronSource.isISDemandOnlyRewardedVideoAvailable(adId)

        override fun requestAd() {
            IronSource.loadISDemandOnlyRewardedVideo(findActivity(), adId)
        }

        override fun showAd() {
            (context as? Activity)?.let {
                ContextProvider.getInstance().updateActivity(it)
            }
            IronSource.showISDemandOnlyRewardedVideo(adId)
        }
    }

}
