package com.cleversolutions.adapters.unity

import com.cleversolutions.adapters.Events
import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityTest {
    private val activity = startActivity()
    private val manager = run {
        CAS.settings.setDoNotSell(false)
        aloneManager(activity, "Unity")
    }

    @Test
    fun initializes() {
        manager.load(AdType.Interstitial)
        val adapter = MediationAdapterRegistry.getAdapter("Unity")!!
        assertTrue(adapter.isInitialized)
        assertEquals("", adapter.errorMessage)
    }

    @Test
    fun bannerViewShowsUnityBanner() {
        val view = manager.showBanner(activity).second
        runUntil { view.getChildAt(0) is BannerView }
    }

    @Test
    fun interstitialShowsAndCloses() {
        assertEquals(listOf("shown Unity", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
    }

    @Test
    fun rewardedShowsCompletesAndCloses() {
        assertEquals(listOf("shown Unity", "complete", "closed"), manager.loadAndShow(activity, AdType.Rewarded))
    }

    @Test
    fun skippedRewardedClosesWithoutCompletion() {
        assertEquals("loaded", manager.load(AdType.Rewarded))
        val events = object : Events() {
            override fun onShown(ad: AdStatusHandler) = super.onShown(ad).also { activity.finish() } // the user leaves
        }
        manager.showRewardedAd(activity, events)
        runUntil { "closed" in events.list }
        assertEquals(listOf("shown Unity", "closed"), events.list)
    }

    @Test
    fun failedLoadEndsTheWaterfall() {
        UnityAds.failNextLoad = true
        assertEquals("failed No Fill", manager.load(AdType.Rewarded))
        assertEquals("No Fill", manager.getMediationStatus(AdType.Rewarded).first { it?.network == "Unity" }!!.error)
    }

    @Test
    fun optedInSaleGivesPrivacyConsent() {
        manager.load(AdType.Interstitial)
        assertEquals(true, MetaData(activity).get("privacy.consent"))
    }
}
