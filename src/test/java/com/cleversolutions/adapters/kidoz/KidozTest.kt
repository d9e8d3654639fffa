/*
 * Runs the shared AloneJobs suite for Kidoz under Robolectric, with KidozBannerView as the banner
 * view class and a flag on KidozSDK that the suite sets when it needs a failed load.
 */
package com.cleversolutions.adapters.kidoz

import com.cleversolutions.adapters.AloneJobs
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kidoz initializes through the event bus. */
@RunWith(RobolectricTestRunner::class)
class KidozTest : AloneJobs("Kidoz", KidozBannerView::class.java) {
    override fun failNextLoad() { KidozSDK.failNextLoad = true }
}
