/*
 * Runs the shared alone-network jobs against AdColony, finding AdColonyAdView in banners and
 * failing a load through the SDK's failNextLoad.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdView
import com.cleversolutions.adapters.AloneJobs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyTest : AloneJobs("AdColony", AdColonyAdView::class.java) {
    override fun failNextLoad() { AdColony.failNextLoad = true }
}
