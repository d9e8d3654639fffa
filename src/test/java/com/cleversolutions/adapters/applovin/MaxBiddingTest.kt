/*
 * Checks MAX bidding against an AdMob waterfall line. Each test builds a manager whose banner,
 * interstitial and rewarded lists hold MAX at index 0 and AdMob at index 1. It sets the revenue
 * the MAX stub reports, then loads and shows. The network named in the first shown event is the
 * winner.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.settingsManager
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

    /** MAX bids (eCPM = revenue * 1000) against an AdMob waterfall line of eCPM 1. */
    private fun initialize(revenue: Double) = settingsManager(activity, """{"providers":[
        {"net":"MAX","settings":"{\"SDK_KEY\":\"key\",\"banner_rtb\":\"b\",\"inter_rtb\":\"i\",\"reward_rtb\":\"r\"}"},
        {"net":"AdMob","settings":"{\"banner_AdUnit\":\"b\",\"inter_AdUnit\":\"i\",\"reward_AdUnit\":\"r\"}"}],
        "banner":[0,1],"interstitial":[0,1],"rewarded":[0,1],"bEcpm":[0,1],"iEcpm":[0,1],"rEcpm":[0,1]}""".also { AppLovinSdk.maxRevenue = revenue })

    /** The network whose ad of [type] shows; its content events must be complete. */
    private fun show(revenue: Double, type: AdType): String {
        // Whichever network wins, the events after the first must be complete, then closed.
        val events = initialize(revenue).loadAndShow(activity, type)
        assertEquals(listOf("complete", "closed"), events.drop(1))
        return events[0]
    }

    @Test
    fun bannerBidWins() = assertEquals("shown MAX", initialize(0.002).showBanner(activity).first)

    @Test
    fun interstitialBidWins() = assertEquals("shown MAX", show(0.002, AdType.Interstitial))

    @Test
    fun rewardedBidWins() = assertEquals("shown MAX", show(0.002, AdType.Rewarded))

    /**
     * Revenue 0.0005 gives eCPM 0.5, below AdMob's 1, so the waterfall line shows. The 0.002 of
     * the other tests gives eCPM 2, and MAX wins.
     */
    @Test
    fun lowerBidLosesToWaterfall() = assertEquals("shown AdMob", show(0.0005, AdType.Interstitial))
}
