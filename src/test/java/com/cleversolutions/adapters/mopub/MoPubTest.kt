package com.cleversolutions.adapters.mopub

import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import com.mopub.common.MoPub
import com.mopub.mobileads.MoPubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoPubTest {
    private val activity = startActivity()
    private val manager = aloneManager(activity, "MoPub")

    @Test
    fun initializes() {
        manager.load(AdType.Interstitial)
        val adapter = MediationAdapterRegistry.getAdapter("MoPub")!!
        assertTrue(adapter.isInitialized)
        assertEquals("", adapter.errorMessage)
    }

    @Test
    fun bannerViewShowsMoPubView() {
        val view = manager.showBanner(activity).second
        runUntil { view.getChildAt(0) is MoPubView }
    }

    @Test
    fun interstitialShowsAndCloses() {
        assertEquals(listOf("shown MoPub", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
    }

    @Test
    fun rewardedShowsCompletesAndCloses() {
        assertEquals(listOf("shown MoPub", "complete", "closed"), manager.loadAndShow(activity, AdType.Rewarded))
    }

    @Test
    fun failedLoadEndsTheWaterfall() {
        MoPub.failNextLoad = true
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
        assertEquals("NO_FILL", manager.getMediationStatus(AdType.Interstitial).first { it?.network == "MoPub" }!!.error)
    }
}
