package com.cleversolutions.adapters.ironsource

import com.cleversolutions.adapters.Events
import com.cleversolutions.adapters.buildFrom
import com.cleversolutions.adapters.serveSettings
import com.cleversolutions.adapters.waterfallOf
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Its own class: AdMob initializes once a process, at the manager's initialization. */
@RunWith(RobolectricTestRunner::class)
class IronSourceWithAdMobTest {
    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS").any { it.msg.contains(text) }

    @Test
    fun initWaitsUntilAdMobInitEnds() {
        val activity = startActivity()
        // Set before the manager is built, so IronSource's own log is there to check.
        CAS.settings.debugMode = true // IronSource's own log, which tells its init, reaches the CAS log
        val server = serveSettings(waterfallOf("IronSource" to """{"appId":"key","inter_Id":"1","reward_Id":"2"}"""))
        val manager = buildFrom(server).initialize(activity)
        val events = Events()
        manager.onAdLoadEvent.add(events)
        manager.loadRewardedAd()
        // AdMob, present and not in the waterfall, ends its init on the main looper, which stays still here.
        val end = System.currentTimeMillis() + 10000
        // Polls with Thread.sleep instead of runUntil, so the main looper does not run; it waits
        // for the request to start and the adapter's state to reach 1.
        while (!logged("Rewarded Waterfall | Start request") || MediationAdapterRegistry.getAdapter("IronSource")!!.state != 1) {
            Thread.sleep(10)
            // Fails after 10 s rather than hanging.
            assertFalse("timed out", System.currentTimeMillis() > end)
        }
        // Gives IronSource time to log its init if it were going to start.
        Thread.sleep(200)
        // IronSource must not start its init while AdMob's init has not ended.
        assertFalse(logged("initISDemandOnly"))
        // Letting the looper run ends AdMob's init, and then the rewarded ad loads.
        runUntil { "loaded" in events.list }
        server.stop()
    }
}
