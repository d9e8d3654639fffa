package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.startActivity
import com.facebook.ads.AudienceNetworkAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FacebookTest {
    private val activity = startActivity()
    private val manager = aloneManager(activity, "Facebook")

    /** Runs first, so that Facebook initializes after this manager read its settings. */
    @Test
    fun afterInitANewBannerLayerKeepsFacebook() {
        manager.load(AdType.Rewarded)
        assertEquals("shown Facebook", manager.showBanner(activity).first)
    }

    @Test
    fun initializes() {
        manager.load(AdType.Interstitial)
        assertTrue(MediationAdapterRegistry.getAdapter("Facebook")!!.isInitialized)
    }

    @Test
    fun bannerShows() = assertEquals("shown Facebook", manager.showBanner(activity).first)

    @Test
    fun interstitialShowsAndCloses() =
        assertEquals(listOf("shown Facebook", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))

    @Test
    fun rewardedShowsCompletesAndCloses() =
        assertEquals(listOf("shown Facebook", "complete", "closed"), manager.loadAndShow(activity, AdType.Rewarded))

    @Test
    fun failedLoadEndsTheWaterfallAndHoldsTheNetworkBack() {
        AudienceNetworkAds.failNextLoad = true
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
        assertEquals("No fill Code 1001", manager.getMediationStatus(AdType.Interstitial)[0]!!.error)
        // Facebook asks for 180 s before the next request, so the next load is not sent to it.
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
    }

}
