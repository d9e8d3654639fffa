/*
 * Loads one interstitial ad from the AppLovin ad service, by zone id or, when the zone is empty,
 * by the interstitial size. The ad is kept until disposal and shown in a new
 * AppLovinInterstitialAd whose display and click callbacks are forwarded to the framework. Load
 * errors are reported through AdErrorMapper.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class AppLovinInterstitialAgent(private val zone: String, private val sdk: AppLovinSdk) :
    MediationAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    private var ad: AppLovinAd? = null

    override fun isAdCached(): Boolean = super.isAdCached() && ad != null

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun adReceived(ad: AppLovinAd?) {
        // A null ad is still reported as loaded, but isAdCached then returns false because it also
        // requires a non-null ad.
        this.ad = ad
        onAdLoaded()
    }

    override fun requestAd() {
        if (zone.isEmpty())
            sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
        else
            sdk.adService.loadNextAdForZoneId(zone, this)
    }

    override fun failedToReceiveAd(errorCode: Int) {
        AdErrorMapper.reportLoadError(this, errorCode)
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        onAdShown()
    }

    override fun adHidden(ad: AppLovinAd?) {
        onAdClosed()
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }

    override fun showAd() {
        // A new interstitial view is created on every show, and its listeners are attached before
        // the stored ad is rendered.
        AppLovinInterstitialAd.create(sdk, context)
            .apply {
                setAdClickListener(this@AppLovinInterstitialAgent)
                setAdDisplayListener(this@AppLovinInterstitialAgent)
            }.showAndRender(ad)
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }
}
