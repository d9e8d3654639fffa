/*
 * Runs the AloneJobs suite for Unity and adds two checks. In the first, a rewarded ad whose
 * activity is finished right after it shows must close without a completion callback. In the
 * second, with do-not-sell off, loading must write privacy.consent true into Unity's MetaData.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.adapters.Events
import com.cleversolutions.adapters.load
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.runUntil
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityTest : AloneJobs("Unity", BannerView::class.java) {
    /**
     * CAS.settings is global, so do-not-sell is cleared for every test here, whatever earlier code
     * in the process set.
     */
    init { CAS.settings.setDoNotSell(false) }

    override fun failNextLoad() { UnityAds.failNextLoad = true }

    @Test
    fun skippedRewardedClosesWithoutCompletion() {
        val manager = alone()
        assertEquals("loaded", manager.load(AdType.Rewarded))
        val events = object : Events() {
            override fun onShown(ad: AdStatusHandler) = super.onShown(ad).also { activity.finish() } // the user leaves
        }
        manager.showRewardedAd(activity, events)
        runUntil { "closed" in events.list }
        // No "complete" appears between shown and closed, because the ad was left before it
        // finished.
        assertEquals(listOf("shown Unity", "closed"), events.list)
    }

    @Test
    fun optedInSaleGivesPrivacyConsent() {
        alone().load(AdType.Interstitial)
        assertEquals(true, MetaData(activity).get("privacy.consent"))
    }
}
