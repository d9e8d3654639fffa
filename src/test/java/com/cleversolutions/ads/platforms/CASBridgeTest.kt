/*
 * Drives CASBridge, which answers in int codes and JSON strings over the CAS manager, in demo mode
 * under Robolectric. Each instance starts an activity and builds the bridge from a top-center
 * 728x90 config. It then reads CAS.manager and registers a callback that gathers loaded types. The
 * tests cover fullscreen and banner showing, banner size and position, the order and status JSON
 * built from the manager, enabling types and status listeners.
 */
package com.cleversolutions.ads.platforms

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.adapters.Events
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CASBridgeTest {
    private val activity = startActivity()
    /**
     * bPosition 0 must map to TopCenter and bSizeW 728 with bSizeH 90 to LEADERBOARD.
     */
    private val bridge = CASBridge(activity, """{"appID":"demo","demoMode":1,"bPosition":0,"bSizeW":728,"bSizeH":90}""")
    /**
     * Declared after the bridge so that CAS.manager is read once the bridge has been built.
     */
    private val manager = CAS.manager!!
    private val inter = AdType.Interstitial.ordinal
    /**
     * A concurrent set, since load callbacks can fire off the test thread while tests poll it.
     */
    private val loaded = ConcurrentHashMap.newKeySet<AdType>()

    init {
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loaded += type }
            override fun onAdFailedToLoad(type: AdType, error: String) {}
        })
    }

    /**
     * Counts only direct children of the content frame that are CASBannerView.
     */
    private fun banners() = activity.findViewById<ViewGroup>(android.R.id.content).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<CASBannerView>()
    }

    @Test
    fun initializesTestModeManagerAndBanner() {
        assertTrue(manager.isDemoAdMode)
        assertEquals(AdPosition.TopCenter.ordinal, bridge.bannerPositionId)
        assertEquals(AdSize.LEADERBOARD, manager.bannerSize)
        runUntil { bridge.isAdReady(AdType.Banner.ordinal) }
    }

    @Test
    fun showsInterstitialAndRewarded() {
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            // Each type is awaited on its own, because the two loads finish independently.
            runUntil { type in loaded }
            val events = Events()
            bridge.show(type.ordinal, events)
            runUntil { "closed" in events.list }
            val network = bridge.getLastActiveMediation(type.ordinal)
            assertTrue(network in AdNetwork.values())
            // The network that showed is read back from the bridge; the shown line must name it,
            // and the ad must complete before it closes.
            assertEquals(listOf("shown $network", "complete", "closed"), events.list)
        }
    }

    @Test
    fun showsBannerOnceAndHidesIt() {
        val events = Events()
        bridge.show(AdType.Banner.ordinal, events)
        // Idling lets the first show add its view before the second call, so a count of one proves
        // the repeat show adds no second banner.
        shadowOf(Looper.getMainLooper()).idle()
        bridge.show(AdType.Banner.ordinal, events)
        runUntil { events.list.isNotEmpty() }
        assertEquals(1, banners().size)
        assertEquals(View.VISIBLE, banners()[0].visibility)
        bridge.hideBanner()
        // Hiding goes through the main looper, so it is idled before visibility is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, banners()[0].visibility)
    }

    @Test
    fun changesBannerSizeAndPosition() {
        bridge.setBannerSize(300, 250)
        assertEquals(AdSize.MEDIUM_RECTANGLE, manager.bannerSize)
        assertEquals(250, bridge.bannerHeight)
        // 0x0 matches no size and leaves MEDIUM_RECTANGLE in place, while 320x100 maps to
        // AdSize.default.
        bridge.setBannerSize(0, 0)
        assertEquals(AdSize.MEDIUM_RECTANGLE, manager.bannerSize)
        bridge.setBannerSize(320, 100)
        assertEquals(AdSize.default, manager.bannerSize)
        bridge.bannerPositionId = AdPosition.BottomRight.ordinal
        // 99 is outside AdPosition and is ignored, so BottomRight stays.
        bridge.bannerPositionId = 99
        assertEquals(AdPosition.BottomRight.ordinal, bridge.bannerPositionId)
    }

    @Test
    fun answersFromManager() {
        runUntil { AdType.Interstitial in loaded }
        val order = JSONObject(bridge.getMediationOrder(inter)).getJSONArray("infos")
        assertEquals(manager.getMediationOrder(AdType.Interstitial).size, order.length())
        assertEquals("AdMob", order.getJSONObject(0).getString("name"))
        val status = JSONObject(bridge.getMediationStatus(inter)).getJSONArray("infos").getJSONObject(0)
        assertEquals("AdMob", status.getString("name"))
        assertEquals(inter, status.getInt("type"))
        // Empty because nothing has been shown yet in this test.
        assertEquals("", bridge.getLastActiveMediation(inter))
        assertTrue(bridge.isAdReady(inter))
        bridge.enableAd(inter, false)
        // Disabling takes effect asynchronously, hence runUntil; once it does, the type reports
        // not ready even though an ad had loaded.
        runUntil { !bridge.isEnabled(inter) }
        assertFalse(bridge.isAdReady(inter))
        bridge.enableAd(inter, true)
        runUntil { bridge.isEnabled(inter) }
        // Code 9 matches no AdType: isAdReady is false and the order is an empty string rather
        // than JSON.
        assertFalse(bridge.isAdReady(9))
        assertEquals("", bridge.getMediationOrder(9))
    }

    @Test
    fun statusJsonCarriesAQuotedAgentError() {
        runUntil { AdType.Interstitial in loaded }
        val agent = manager.getMediationStatus(AdType.Interstitial)[0] as MediationAgent
        // The error text has embedded quotes, so the status JSON must escape it for getString to
        // return it unchanged.
        agent.onAdFailedToLoad("Zone \"main\" off", 60f)
        runUntil { agent.error.isNotEmpty() }
        val status = JSONObject(bridge.getMediationStatus(inter)).getJSONArray("infos").getJSONObject(0)
        assertEquals("Zone \"main\" off", status.getString("error"))
    }

    @Test
    fun statusListenerHearsJson() {
        val data = CopyOnWriteArrayList<JSONObject>()
        val listener = object : CASBridgeStatusListener {
            override fun onAdStatusChanged(json: String) { data += JSONObject(json) }
        }
        bridge.addStatusChangedListener(listener)
        // Each status arrives as JSON with at least name and type; the wait ends once AdMob's
        // interstitial status is heard.
        runUntil { data.any { it.getString("name") == "AdMob" && it.getInt("type") == inter } }
        bridge.removeStatusChangedListener(listener)
        // Removing the only listener must leave the manager's onStatusChanged chain with a null
        // root.
        assertEquals(null, manager.onStatusChanged.root)
    }
}
