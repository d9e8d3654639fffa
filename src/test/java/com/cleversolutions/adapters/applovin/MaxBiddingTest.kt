package com.cleversolutions.adapters.applovin

import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.adapters.LoadedTypes
import com.cleversolutions.adapters.initRemoteManager
import com.cleversolutions.adapters.runUntil
import com.cleversolutions.adapters.showAndClose
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.startActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaxBiddingTest {
    private val activity = startActivity()
    private val loaded = LoadedTypes()

    /** MAX bids (eCPM = revenue * 1000) against an AdMob waterfall line of eCPM 1. */
    private fun initialize(revenue: Double) = initRemoteManager(activity, """{"providers":[
        {"net":"MAX","settings":"{\"SDK_KEY\":\"key\",\"banner_rtb\":\"b\",\"inter_rtb\":\"i\",\"reward_rtb\":\"r\"}"},
        {"net":"AdMob","settings":"{\"banner_AdUnit\":\"b\",\"inter_AdUnit\":\"i\",\"reward_AdUnit\":\"r\"}"}],
        "banner":[0,1],"interstitial":[0,1],"rewarded":[0,1],"bEcpm":[0,1],"iEcpm":[0,1],"rEcpm":[0,1]}""",
        loaded.also { AppLovinSdk.maxRevenue = revenue })

    /** Shows once the manager reports the type loaded: isAdReady already holds while a won bid waits for the waterfall under its floor. */
    private fun show(revenue: Double, type: AdType): String? {
        val manager = initialize(revenue)
        runUntil { type in loaded.types }
        return showAndClose(activity, manager, type).network
    }

    @Test
    fun bannerBidWins() = assertEquals("MAX", showBanner(activity, initialize(0.002), MaxAdView::class.java).network)

    @Test
    fun interstitialBidWins() = assertEquals("MAX", show(0.002, AdType.Interstitial))

    @Test
    fun rewardedBidWins() = assertEquals("MAX", show(0.002, AdType.Rewarded))

    @Test
    fun lowerBidLosesToWaterfall() = assertEquals("AdMob", show(0.0005, AdType.Interstitial))
}
