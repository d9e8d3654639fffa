/*
 * Runs the shared alone-network jobs against SuperAwesome, finding SABannerAd in banners and
 * failing a load through AwesomeAds.failNextLoad.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.adapters.AloneJobs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd

@RunWith(RobolectricTestRunner::class)
class SuperAwesomeTest : AloneJobs("SuperAwesome", SABannerAd::class.java) {
    override fun failNextLoad() { AwesomeAds.failNextLoad = true }
}
