package com.cleversolutions.adapters.inmobi

import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.adapters.Events
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.adapters.waterfallOf
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.runUntil
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The closing brace is left off, so callers can append fields such as inter_rtb or banner_rtb
 * before closing it.
 */
private const val ids = """{"AccountID":"acc","banner_PlacementID":11,"inter_PlacementID":12,"reward_PlacementID":13"""

@RunWith(RobolectricTestRunner::class)
class InMobiTest : AloneJobs("InMobi", InMobiBanner::class.java, "$ids}") {
    override fun failNextLoad() { InMobiSdk.failNextLoad = true }

    @Test
    fun highestBidWinsAndItsAgentShowsAtTheBidsAccuracy() {
        InMobiSdk.bidPrice = 3.0
        val manager = withSettings(waterfallOf("InMobi" to "$ids,\"inter_rtb\":21}",
            "MoPub" to """{"inter_Id":"mp"}""", extra = ""","iEcpm":[0,2.0]"""))
        assertEquals("loaded", manager.load(AdType.Interstitial))
        val shown = object : Events() {
            var accuracy = -1
            override fun onShown(ad: AdStatusHandler) { accuracy = ad.priceAccuracy; super.onShown(ad) }
        }
        manager.showInterstitial(activity, shown)
        runUntil { "closed" in shown.list }
        assertEquals(listOf("shown InMobi", "complete", "closed"), shown.list)
        // The winning bid's ad must report price accuracy 1. onShown captures it before the event
        // is recorded.
        assertEquals(1, shown.accuracy)
        InMobiSdk.bidPrice = 1.0
        // The same manager loads again with the lower price, so MoPub's 2.0 line now shows.
        assertEquals(listOf("shown MoPub", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
    }

    @Test
    fun wonBannerBidTakesTheViewSize() {
        InMobiSdk.bidPrice = 3.0
        val manager = withSettings(waterfallOf("InMobi" to "$ids,\"banner_rtb\":22}", extra = ""","bEcpm":[0]"""))
        val (event, view) = manager.showBanner(activity, AdSize.MEDIUM_RECTANGLE)
        assertEquals("shown InMobi", event)
        // The height is compared in pixels for this activity.
        assertEquals(AdSize.MEDIUM_RECTANGLE.heightPixels(activity), find<InMobiBanner>(view)!!.layoutParams.height)
    }
}
