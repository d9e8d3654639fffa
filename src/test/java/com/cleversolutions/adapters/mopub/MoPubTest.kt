/*
 * Runs the AloneJobs suite for MoPub, with MoPubView as the banner view class and failed loads
 * forced through a flag on MoPub.
 */
package com.cleversolutions.adapters.mopub

import com.cleversolutions.adapters.AloneJobs
import com.mopub.common.MoPub
import com.mopub.mobileads.MoPubView
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoPubTest : AloneJobs("MoPub", MoPubView::class.java) {
    /**
     * The error text this suite expects when a MoPub load finds no ad.
     */
    override val noFill = "NO_FILL"
    override fun failNextLoad() { MoPub.failNextLoad = true }
}
