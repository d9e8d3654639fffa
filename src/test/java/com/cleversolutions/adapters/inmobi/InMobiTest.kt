package com.cleversolutions.adapters.inmobi

import android.view.ViewGroup
import com.cleversolutions.adapters.settingsManager
import com.cleversolutions.adapters.waterfallOf
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiTest {
    private val activity = startActivity()
    private val ids = """{"AccountID":"acc","banner_PlacementID":11,"inter_PlacementID":12,"reward_PlacementID":13"""
    private fun waterfall() = settingsManager(activity, waterfallOf("InMobi" to "$ids}"))

    @Test
    fun initializes() {
        waterfall().load(AdType.Interstitial)
        val adapter = MediationAdapterRegistry.getAdapter("InMobi")!!
        assertTrue(adapter.isInitialized)
        assertEquals("", adapter.errorMessage)
    }

    @Test
    fun bannerViewShowsInMobiBanner() {
        val view = waterfall().showBanner(activity).second
        runUntil { (view.getChildAt(0) as? ViewGroup)?.getChildAt(0) is InMobiBanner }
    }

    @Test
    fun interstitialShowsAndCloses() {
        assertEquals(listOf("shown InMobi", "complete", "closed"), waterfall().loadAndShow(activity, AdType.Interstitial))
    }

    @Test
    fun rewardedShowsCompletesAndCloses() {
        assertEquals(listOf("shown InMobi", "complete", "closed"), waterfall().loadAndShow(activity, AdType.Rewarded))
    }

    @Test
    fun failedLoadEndsTheWaterfall() {
        val manager = waterfall()
        InMobiSdk.failNextLoad = true
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
        assertEquals("No Fill", manager.getMediationStatus(AdType.Interstitial)[0]!!.error)
    }

    @Test
    fun highestBidWinsAndItsAgentShows() {
        InMobiSdk.bidPrice = 3.0
        val manager = settingsManager(activity, waterfallOf("InMobi" to "$ids,\"inter_rtb\":21}",
            "MoPub" to """{"inter_Id":"mp"}""", extra = ""","iEcpm":[0,2.0]"""))
        assertEquals(listOf("shown InMobi", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
        InMobiSdk.bidPrice = 1.0
        assertEquals(listOf("shown MoPub", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
    }
}
