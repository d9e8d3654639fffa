/*
 * Connects the Kidoz SDK to the mediation framework. prepareSettings fills appID and token from
 * demo values or from the settings JSON, and getVerifyError checks them; initMain initializes the
 * SDK only when that check returns an empty string. Initialization finishes asynchronously: the
 * adapter registers itself on the default EventBus and turns INIT_SDK messages into onInitSuccess,
 * or calls onInitSuccess directly when the SDK is already initialised. Banner requests go to
 * KidozBannerAgent, while interstitial and rewarded requests share KidozInterstitialAgent, told
 * apart by ad type.
 */
package com.cleversolutions.adapters.kidoz

import androidx.annotation.Keep

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.general.EventMessage
import com.kidoz.sdk.api.general.utils.ConstantDef
import com.kidoz.sdk.api.general.utils.SDKLogger
import com.kidoz.sdk.api.general.utils.Utils
import com.kidoz.sdk.api.interfaces.SDKEventListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class KidozAdapter : MediationAdapter("Kidoz"), SDKEventListener {

    override fun getAdapterVersion(): String = "8.9.2.4"

    override fun getRequiredVersion(): String = ""

    private var token = ""

    /**
     * Returns an empty string when the settings are usable, otherwise the message of the first
     * rule that fails; e.g. appID "12a" with a 10-character token passes the length check but
     * fails toLong, giving the integer message.
     */
    override fun getVerifyError() = when {
        appID.isEmpty() -> "App Id is empty"
        token.isEmpty() || token.length > 48 -> "App Token must have 1-48 size"
        else -> try {
            appID.toLong()
            ""
        } catch (e: NumberFormatException) {
            "App Id must be an integer"
        }
    }

    override fun getVersionAndVerify(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun prepareSettings(info: MediationInfo) {
        // Read settings only while the app id or token is not set yet
        if (appID.isEmpty() || token.isEmpty()) {
            // In demo mode the token is set as a side effect and the branch's last expression
            // becomes appID. The settings branch likewise sets token before returning AppID,
            // falling back to empty strings that getVerifyError later rejects.
            appID = if (info.isDemo) {
                token = "KIDOZ_DEMO_APP_TOKEN"
                "5"
            } else info.readSettings().run {
                token = optString("Token", "")
                optString("AppID", "")
            }
        }
    }

    override fun initMain() {
        // Verification runs before any SDK call, so bad settings report a failed init instead of
        // reaching KidozSDK.initialize.
        val error = getVerifyError()
        if (error.isNotEmpty()) {
            onInitialized(false, error)
            return
        }
        val activity = contextService.getActivity()
        onDebugModeChanged(settings.debugMode)
        // Registration comes before initialize so the INIT_SDK event posted by the SDK can reach
        // onHandleEvent; when the SDK is already initialised the result is reported directly
        // instead.
        EventBus.getDefault().register(this)
        if (KidozSDK.isInitialised()) {
            onInitSuccess()
        } else {
            Utils.preInitiate(activity)
            KidozSDK.initialize(activity.applicationContext, appID, token)
        }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // A size below 320 wide or 50 high in either dimension is rejected by throwing, so only
        // sizes at least that large get a KidozBannerAgent.
        if (size.height < 50 || size.width < 320) throw NotImplementedError()
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
    }

    /**
     * Applies the debug flag to all three SDK logging switches; initMain calls it with the current
     * settings before initializing.
     */
    override fun onDebugModeChanged(debug: Boolean) {
        ConstantDef.setDGM(debug)
        SDKLogger.a = debug
        KidozSDK.setLoggingEnabled(debug)
    }

    @Subscribe
    @Keep
    fun onHandleEvent(event: EventMessage) {
        when (event.messageType) {
            EventMessage.MessageType.INIT_SDK -> onInitSuccess()
            EventMessage.MessageType.INIT_SDK_FAIL_NO_SERVER_RESULT ->
                onInitError("No server result")
            EventMessage.MessageType.INIT_SDK_FAIL_VALIDATION_EXCEPTION ->
                onInitError("Validation exception")
            else -> log(event.messageType.name + ":" + event.additionalParam)
        }
    }

    /**
     * Both listener callbacks map onto onInitialized, so the listener path and the EventBus path
     * report the same way.
     */
    override fun onInitError(error: String) {
        onInitialized(false, error)
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

}
