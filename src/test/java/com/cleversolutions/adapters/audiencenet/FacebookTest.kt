package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/** Facebook asks for 180 s before the next request after a failed load. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FacebookTest : AloneJobs("Facebook", AdView::class.java) {
    /**
     * The status keeps Facebook's own error, though the load event still reads "failed No Fill".
     */
    override val noFill = "No fill Code 1001"
    override fun failNextLoad() { AudienceNetworkAds.failNextLoad = true }

    /** Runs first, so that Facebook initializes after this manager read its settings. */
    @Test
    fun afterInitANewBannerLayerKeepsFacebook() {
        val manager = alone()
        // The rewarded load makes Facebook initialize before the banner asks for an ad.
        manager.load(AdType.Rewarded)
        assertEquals("shown Facebook", manager.showBanner(activity).first)
    }
}
