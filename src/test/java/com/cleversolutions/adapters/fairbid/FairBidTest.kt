/*
 * Runs the shared alone-network jobs against FairBid. It reads the interstitial units and statuses
 * from the manager's bidding reference, since FairBid has no waterfall agents. It also checks that
 * a rewarded show the SDK leaves incomplete gives no complete event.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.fyber.FairBid
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FairBid has no waterfall agents: each of its ads comes through its bidding unit. */
@RunWith(RobolectricTestRunner::class)
class FairBidTest : AloneJobs("FairBid", BannerAdView::class.java) {
    override fun failNextLoad() { FairBid.failNextLoad = true }
    override fun units(manager: MediationManager) = manager.getInternalRef(AdType.Interstitial, true, null)!!

    @Test
    fun rewardedCompletesOnlyWhenFairBidSaysSo() {
        // The next rewarded show ends without completion, so only shown and closed are expected.
        Rewarded.incompleteNextShow = true
        assertEquals(listOf("shown FairBid", "closed"), alone().loadAndShow(activity, AdType.Rewarded))
    }
}
