/*
 * Repeats the alone-network jobs for IronSource without a banner check. Each test gets a test-mode
 * manager that blocks every other network. The tests cover init, an interstitial show, a rewarded
 * show and a forced failed load.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.startActivity
import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IronSourceTest {
    private val activity = startActivity()
    /**
     * Built as a field, so JUnit's new instance for each test gives that test its own manager.
     */
    private val manager = aloneManager(activity, "IronSource")

    @Test
    fun initializes() {
        manager.load(AdType.Interstitial)
        val adapter = MediationAdapterRegistry.getAdapter("IronSource")!!
        assertTrue(adapter.isInitialized)
        // An initialized adapter keeps an empty error message.
        assertEquals("", adapter.errorMessage)
    }

    @Test
    fun interstitialShowsAndCloses() {
        assertEquals(listOf("shown IronSource", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
    }

    @Test
    fun rewardedShowsCompletesAndCloses() {
        assertEquals(listOf("shown IronSource", "complete", "closed"), manager.loadAndShow(activity, AdType.Rewarded))
    }

    @Test
    fun failedLoadEndsTheWaterfall() {
        IronSource.failNextLoad = true
        assertEquals("failed No Fill", manager.load(AdType.Rewarded))
        // Picks IronSource's status by network; the failed load must leave No Fill as its error.
        assertEquals("No Fill", manager.getMediationStatus(AdType.Rewarded).first { it?.network == "IronSource" }!!.error)
    }
}
