/*
 * Runs the shared alone-network jobs against AppLovin, finding AppLovinAdView in banners and
 * failing a load through AppLovinSdk.failNextLoad.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.adapters.AloneJobs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinTest : AloneJobs("AppLovin", AppLovinAdView::class.java) {
    override fun failNextLoad() { AppLovinSdk.failNextLoad = true }
}
