package com.cleversolutions.adapters.awesome

import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.loadAd
import com.cleversolutions.adapters.play
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.startActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.superawesome.sdk.publisher.AwesomeAds

@RunWith(RobolectricTestRunner::class)
class SuperAwesomeTest {
    private val activity = startActivity()
    private val manager = aloneManager(activity, "SuperAwesome")

    @Test
    fun initializes() {
        manager.loadAd(AdType.Interstitial)
        assertTrue(MediationAdapterRegistry.getAdapter("SuperAwesome")!!.isInitialized)
    }

    @Test
    fun bannerShows() = assertEquals("shown SuperAwesome", showBanner(activity, manager))

    @Test
    fun interstitialShowsAndCloses() =
        assertEquals(listOf("shown SuperAwesome", "complete", "closed"), manager.play(activity, AdType.Interstitial))

    @Test
    fun rewardedShowsCompletesAndCloses() =
        assertEquals(listOf("shown SuperAwesome", "complete", "closed"), manager.play(activity, AdType.Rewarded))

    @Test
    fun failedLoadEndsTheWaterfall() {
        AwesomeAds.failNextLoad = true
        assertEquals("failed Rewarded No Fill", manager.loadAd(AdType.Rewarded))
        assertEquals("No Fill", manager.getMediationStatus(AdType.Rewarded)[0]!!.error)
    }
}
