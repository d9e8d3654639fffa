/*
 * Connects the Yandex ads library to the CAS mediation layer. initMain pushes debug logging and
 * user consent into MobileAds, then starts the library with this adapter as the listener, and the
 * completion callback reports success back through onInitialized. The initBanner, initInterstitial
 * and initRewarded methods each build one agent from a unit id read from MediationInfo. A separate
 * listener handles startup in a second process.
 */
package com.cleversolutions.adapters.yandex

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.MobileAds

internal class YandexMediationAdapter : MediationAdapter("Yandex"), InitializationListener {

    override fun getRequiredVersion(): String =
        "4.3.0"

    override fun getVersionAndVerify(): String = MobileAds.getLibraryVersion()

    override fun initMain() {
        if (settings.debugMode) {
            onDebugModeChanged(true)
        }
        // Consent from the Ya_gdpr meta-data takes precedence over the shared CAS setting, and
        // only the exact string "1" grants it, so any other value denies consent.
        val gdpr = getMetaData("Ya_gdpr")
        if (gdpr != null) {
            MobileAds.setUserConsent(gdpr == "1")
        } else {
            // 0 means the consent status is not set, 1 means accepted
            val consent = settings.userConsent
            // A setting of 0 makes no consent call at all, which leaves the library's own default
            // in place.
            if (consent != 0) {
                MobileAds.setUserConsent(consent == 1)
            }
        }

        MobileAds.initialize(contextService.context, this)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return YandexBannerAgent(
            info.getString("banner_id", "R-M-DEMO-320x50-app_install", null)
        )
    }


    /**
     * This is the only format that checks info.isDemo itself. In demo mode it uses a fixed demo
     * unit instead of reading inter_id.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return YandexInterstitialAgent(
            if (info.isDemo) "R-M-DEMO-320x480"
            else info.getString("inter_id", "", null)
        )
    }


    override fun initRewarded(info: MediationInfo): MediationAgent {
        return YandexRewardedAgent(
            info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb", null)
        )
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        MobileAds.enableLogging(enabled)
    }

    override fun onInitSecondProcess(context: Context) {
        MobileAds.initialize(context, SecondProcessInitListener)
    }

    /**
     * Completion is always reported as successful, with an empty message.
     */
    override fun onInitializationCompleted() {
        onInitialized(true, "")
    }

    private object SecondProcessInitListener : InitializationListener {
        override fun onInitializationCompleted() {
            Log.v("CAS YandexAds", "Initialized in second process")
        }
    }

}
