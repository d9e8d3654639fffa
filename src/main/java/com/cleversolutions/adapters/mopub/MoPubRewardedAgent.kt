/*
 * Requests and shows MoPub rewarded ads by ad unit ID through the static MoPubRewardedAds API. Its
 * callbacks arrive through MoPubAdapter's shared listener, which finds this agent by getAdUnitId.
 * Readiness also requires MoPub to hold an ad for this ID.
 */
package com.cleversolutions.adapters.mopub

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.common.MediationSettings
import com.mopub.mobileads.MoPubRewardedAdManager
import com.mopub.mobileads.MoPubRewardedAds

class MoPubRewardedAgent(
    private val adUnitId: String
) : MediationAgent() {

    override fun getVersionInfo() = "5.18.0"

    /**
     * Updates MoPub's activity only when the agent's context is an Activity, and runs before both
     * loading and showing.
     */
    private fun refreshActivity() {
        val activity = context as? Activity
        if (activity != null)
            MoPubRewardedAdManager.updateActivity(activity)
    }

    fun getAdUnitId(): String = adUnitId

    override fun isAdReady(): Boolean {
        return super.isAdReady() && MoPubRewardedAds.hasRewardedAd(adUnitId)
    }

    override fun onRequestMainThread() {
        refreshActivity()
        val lastLocation = CAS.targetingOptions.location
        val keywords = MoPubAdapter.buildKeywords()
        // Uses the same keyword split as the other formats, and passes the last known location
        // with either choice.
        val parameters = if (keywords.isEmpty())
            MoPubRewardedAdManager.RequestParameters("gmext", "", lastLocation)
        else
            MoPubRewardedAdManager.RequestParameters("", keywords, lastLocation)
        MoPubRewardedAds.loadRewardedAd(adUnitId, parameters, *(emptyArray<MediationSettings>()))
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        refreshActivity()
        MoPubRewardedAds.showRewardedAd(adUnitId)
    }
}
