package com.cleversolutions.adapters.kidoz

import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.loadAd
import com.cleversolutions.adapters.play
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.startActivity
import com.kidoz.sdk.api.KidozSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KidozTest {
    private val activity = startActivity()
    private val manager = aloneManager(activity, "Kidoz")

    @Test
    fun initializesThroughTheEventBus() {
        manager.loadAd(AdType.Interstitial)
        assertTrue(MediationAdapterRegistry.getAdapter("Kidoz")!!.isInitialized)
    }

    @Test
    fun bannerShows() = assertEquals("shown Kidoz", showBanner(activity, manager))

    @Test
    fun interstitialShowsAndCloses() =
        assertEquals(listOf("shown Kidoz", "complete", "closed"), manager.play(activity, AdType.Interstitial))

    @Test
    fun rewardedShowsCompletesAndCloses() =
        assertEquals(listOf("shown Kidoz", "complete", "closed"), manager.play(activity, AdType.Rewarded))

    @Test
    fun failedLoadEndsTheWaterfall() {
        KidozSDK.failNextLoad = true
        assertEquals("failed Interstitial No Fill", manager.loadAd(AdType.Interstitial))
        assertEquals("No Fill", manager.getMediationStatus(AdType.Interstitial)[0]!!.error)
    }
}
