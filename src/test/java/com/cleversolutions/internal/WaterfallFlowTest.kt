/*
 * Starts a test manager whose blockNets extra lists every AdNetwork value except Yandex. It then
 * drives one interstitial through a load, a second load while cached, a show and the reload after
 * it, waiting each time on named events.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.initTestManager
import com.cleversolutions.startActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A waterfall of one network's stand-in, for what the house ad does not reach: agents' status and their cache. */
@RunWith(RobolectricTestRunner::class)
class WaterfallFlowTest {
    private val activity = startActivity()
    private val manager = initTestManager(activity, "blockNets" to AdNetwork.values().filter { it != "Yandex" }.joinToString(" "))
    private val events = Events()

    @Test
    fun agentsReportStatusAndLoadAgainWhileCachedAndAfterAnImpression() {
        manager.onStatusChanged.add(events)
        manager.onAdLoadEvent.add(events)
        manager.loadInterstitial()
        events.waitFor("loaded Interstitial")
        syncWorker()
        syncWorker()
        // Counted after the syncs, so the later waits ask for one and then two loads beyond this.
        val loads = events.count("loaded Interstitial")
        manager.loadInterstitial()
        events.waitFor("loaded Interstitial", loads + 1)
        manager.showInterstitial(activity, events)
        events.waitFor("closed")
        events.waitFor("status Yandex 1")
        events.waitFor("loaded Interstitial", loads + 2)
        // single() needs exactly one entry, and it must be Yandex, the only network left.
        assertEquals("Yandex", manager.getMediationStatus(AdType.Interstitial).single()?.network)
    }
}
