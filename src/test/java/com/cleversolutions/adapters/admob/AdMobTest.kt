package com.cleversolutions.adapters.admob

import com.cleversolutions.adapters.LoadResult
import com.cleversolutions.adapters.ShowResult
import com.cleversolutions.adapters.AloneJobs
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
class AdMobTest : AloneJobs("AdMob", AdView::class.java, { MobileAds.failNextLoad = true }) {

    @Test
    fun appOpenLoadsAndShows() {
        val ad = CASAppOpen("ca-app-pub-3940256099942544/3419835294")
        val load = LoadResult()
        ad.loadAd(activity, false, load)
        idleUntil { load.loaded }
        assertTrue(ad.isAdAvailable())
        val result = ShowResult()
        ad.show(activity, result)
        idleUntil { "closed" in result.events }
        assertEquals(listOf("shown", "closed"), result.events)
        assertFalse(ad.isAdAvailable())
    }
}
