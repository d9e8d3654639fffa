/*
 * Runs the shared alone-network jobs against AdMob, with AdView as its banner view. It adds an
 * app-open check: a CASAppOpen ad loads and shows on its own. After it closes, the ad is no longer
 * available.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.adapters.Events
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.idleUntil
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdMobTest : AloneJobs("AdMob", AdView::class.java) {
    override fun failNextLoad() { MobileAds.failNextLoad = true }

    @Test
    fun appOpenLoadsAndShows() {
        // adapters are created once a JVM by the first manager (AdMob alone), and AdMob's init must end within the test
        alone().load(AdType.Interstitial)
        // The app-open ad loads outside any manager. The wait below polls the load callback's list
        // until it holds loaded.
        val ad = CASAppOpen("ca-app-pub-3940256099942544/3419835294")
        val load = Events()
        ad.loadAd(activity, false, load)
        idleUntil { "loaded" in load.list }
        assertTrue(ad.isAdAvailable())
        val result = Events()
        ad.show(activity, result)
        idleUntil { "closed" in result.list }
        // Unlike the fullscreen jobs, the app-open show records no complete event. Once shown and
        // closed, the ad is used up.
        assertEquals(listOf("shown AdMob", "closed"), result.list)
        assertFalse(ad.isAdAvailable())
    }
}
