package com.cleversolutions.adapters.fairbid

import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.startActivity
import com.fyber.FairBid
import com.fyber.fairbid.ads.Rewarded
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FairBid has no waterfall agents: each of its ads comes through its bidding unit. */
@RunWith(RobolectricTestRunner::class)
class FairBidTest {
    private val activity = startActivity()
    private val manager = aloneManager(activity, "FairBid")

    @Test
    fun initializes() {
        manager.load(AdType.Interstitial)
        assertTrue(MediationAdapterRegistry.getAdapter("FairBid")!!.isInitialized)
    }

    @Test
    fun bannerShows() = assertEquals("shown FairBid", manager.showBanner(activity).first)

    @Test
    fun interstitialShowsAndCloses() =
        assertEquals(listOf("shown FairBid", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))

    @Test
    fun rewardedCompletesOnlyWhenFairBidSaysSo() {
        assertEquals(listOf("shown FairBid", "complete", "closed"), manager.loadAndShow(activity, AdType.Rewarded))
        Rewarded.incompleteNextShow = true
        assertEquals(listOf("shown FairBid", "closed"), manager.loadAndShow(activity, AdType.Rewarded))
    }

    @Test
    fun failedLoadEndsTheWaterfall() {
        FairBid.failNextLoad = true
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
        assertEquals("No Fill", manager.getInternalRef(AdType.Interstitial, true, null)!!.second[0]!!.error)
    }
}
