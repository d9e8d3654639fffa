package com.cleversolutions.adapters.inmobi

import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.waterfallOf
import com.cleversolutions.ads.AdType
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val ids = """{"AccountID":"acc","banner_PlacementID":11,"inter_PlacementID":12,"reward_PlacementID":13"""

@RunWith(RobolectricTestRunner::class)
class InMobiTest : AloneJobs("InMobi", InMobiBanner::class.java, "$ids}") {
    override fun failNextLoad() { InMobiSdk.failNextLoad = true }

    @Test
    fun highestBidWinsAndItsAgentShows() {
        InMobiSdk.bidPrice = 3.0
        val manager = withSettings(waterfallOf("InMobi" to "$ids,\"inter_rtb\":21}",
            "MoPub" to """{"inter_Id":"mp"}""", extra = ""","iEcpm":[0,2.0]"""))
        assertEquals(listOf("shown InMobi", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
        InMobiSdk.bidPrice = 1.0
        assertEquals(listOf("shown MoPub", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
    }
}
