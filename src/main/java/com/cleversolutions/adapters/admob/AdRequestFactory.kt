/*
 * Builds the Google Mobile Ads request for a mediation agent by adding privacy extras and the
 * targeting location, and converts CAS banner sizes into SDK sizes.
 */
package com.cleversolutions.adapters.admob

import android.os.Bundle

import androidx.annotation.MainThread

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize

/**
 * The privacy extras bundle is always attached, even when it is empty. The location is set only
 * when the targeting options provide one.
 */
@MainThread
fun MediationAgent.createAdRequest(): AdRequest {
    return AdRequest.Builder().apply {
        applyPrivacySettings(this@createAdRequest)
        val location = CAS.getTargetingOptions().getLocation()
        if (location != null) {
            setLocation(location)
        }
    }.build()
}

// Network metadata values take precedence over the global consent settings
private fun AdRequest.Builder.applyPrivacySettings(agent: MediationAgent) {
    val extras = Bundle()
    val settings = agent.adSettings

    // A metadata value of "0" sets npa to "1", and any other value leaves it unset. Without
    // metadata, npa is set only when user consent is 2.
    val userConsent = agent.getMetaData("AM_gdpr")
    if (userConsent != null) {
        if (userConsent == "0") extras.putString("npa", "1")
    } else if (settings.getUserConsent() == 2) {
        extras.putString("npa", "1")
    }

    // The check is inverted compared with consent: any metadata value other than "0" sets rdp to
    // 1. Without metadata, only a CCPA status of 1 sets it.
    val ccpaStatus = agent.getMetaData("AM_ccpa")
    if (ccpaStatus != null) {
        if (ccpaStatus != "0") extras.putInt("rdp", 1)
    } else if (settings.getCcpaStatus() == 1) {
        extras.putInt("rdp", 1)
    }
    addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
}

/**
 * BANNER is checked first and adaptive sizes second, so an adaptive size is never matched as a
 * leaderboard or rectangle. An adaptive size becomes an anchored adaptive size for the current
 * orientation at the same width, and any unmatched size falls back to BANNER.
 */
fun com.cleversolutions.ads.AdSize.toAdSize(service: ContextService): AdSize {
    return when {
        this == com.cleversolutions.ads.AdSize.BANNER -> AdSize.BANNER
        isAdaptive -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            service.context,
            width
        )
        this == com.cleversolutions.ads.AdSize.LEADERBOARD -> AdSize.LEADERBOARD
        this == com.cleversolutions.ads.AdSize.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
        else -> AdSize.BANNER
    }
}
