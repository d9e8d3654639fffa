/*
 * Exercises CAS manager initialization under Robolectric: the initialization tests build a manager
 * for one activity, wait until the init listener reports, then assert on the result and on global
 * CAS state. The initialize helper can pass a settings URL as a mediation extra. With it, the
 * tests cover settings from a local SettingsServer, settings reused from cache, a missing network
 * and an unknown id.
 */
package com.cleversolutions.internal

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Log
import com.cleversolutions.InitResult
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.startActivity
import com.cleversolutions.stubs.SettingsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    private val activity = startActivity()

    /**
     * Returns once the listener has set success, so callers can assert right away; a null url
     * passes no settingsUrl extra at all.
     */
    private fun initialize(id: String, url: String?): InitResult {
        val result = InitResult()
        var builder = CAS.buildManager().withManagerId(id).withInitListener(result)
        if (url != null) builder = builder.withMediationExtras("settingsUrl", url)
        builder.initialize(activity)
        idleUntil { result.success != null }
        return result
    }

    @Test
    fun testModeInitializesOnMainThread() {
        val result = InitResult()
        val manager = CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withInitListener(result).initialize(activity)
        idleUntil { result.success != null }
        assertEquals(true, result.success)
        assertEquals(null, result.error)
        // The callback must arrive on the main looper's thread, not on a worker thread.
        assertSame(Looper.getMainLooper().thread, result.thread)
        assertSame(manager, CAS.manager)
        assertTrue(manager.isDemoAdMode)
    }

    @Test
    fun initializeWithFlagsInTestMode() {
        val result = InitResult()
        val manager = CAS.initialize(activity, "demo", 7, true, result)
        idleUntil { result.success != null }
        assertEquals(true, result.success)
        assertSame(manager, CAS.manager)
        assertTrue(manager.isDemoAdMode)
    }

    @Test
    fun remoteSettingsAreAppliedThenCached() {
        val dir = Files.createTempDirectory("settings").toFile()
        File(dir, "app1.json").writeText("""{"banner_refresh":45,"inter_delay":20}""")
        val server = SettingsServer(dir)
        server.start(0)
        val url = "http://127.0.0.1:${server.port}"
        try {
            assertEquals(true, initialize("app1", url).success)
            assertEquals(45, CAS.settings.bannerRefreshInterval)
            assertEquals(20, CAS.settings.interstitialInterval)
        } finally {
            server.stop()
        }
        // With the server stopped and both values changed, the second run can only get 45 and 20
        // back from what the first run cached.
        CAS.settings.bannerRefreshInterval = 30
        CAS.settings.interstitialInterval = 0
        assertEquals(true, initialize("app1", url).success)
        assertEquals(45, CAS.settings.bannerRefreshInterval)
        assertEquals(20, CAS.settings.interstitialInterval)
    }

    @Test
    fun providersOfOneNetworkAndLabelAreOneKey() {
        // Entries that differ only in JSON and the extra last argument must be equal, so the set
        // keeps one.
        val keys = hashSetOf(MediationInfoData("AdMob", "b", "{\"a\":1}"), MediationInfoData("AdMob", "b", "{\"a\":2}", 3))
        assertEquals(1, keys.size)
    }

    @Test
    fun withoutSettingsUrlCachedSettingsApplyOnce() {
        // Seeds cached settings keyed by the manager id; no settings URL is passed below.
        activity.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE).edit()
            .putString("settings_app2", """{"inter_delay":20}""").commit()
        assertEquals(true, initialize("app2", null).success)
        assertEquals(20, CAS.settings.interstitialInterval)
        CAS.settings.interstitialInterval = 7
        // After eleven seconds of main-looper time and a worker sync, the value must still be 7,
        // so the cache is applied once only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        syncWorker()
        assertEquals(7, CAS.settings.interstitialInterval)
        CAS.settings.interstitialInterval = 0
    }

    @Test
    fun withoutNetworkSettingsRequestEndsInNoNetwork() {
        // With no active network reported by the connectivity shadow, the listener must get
        // failure with the message No network.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val result = initialize("app3", "http://127.0.0.1:9")
        assertEquals(false, result.success)
        assertEquals("No network", result.error)
    }

    @Test
    fun unknownIdStillEndsInCallback() {
        val server = SettingsServer(Files.createTempDirectory("empty").toFile())
        server.start(0)
        try {
            assertTrue(initialize("unknown", "http://127.0.0.1:${server.port}").success != null)
        } finally {
            server.stop()
        }
    }

    @Test
    fun settingsReachTheRegistry() {
        // debugMode must reach the registry's flag at once, with no initialization in between; it
        // is reset afterwards.
        CAS.settings.debugMode = true
        assertTrue(MediationAdapterRegistry.isDebugMode)
        CAS.settings.debugMode = false
        assertEquals(false, MediationAdapterRegistry.isDebugMode)
    }

    @Test
    fun validateIntegrationLogsItsChecks() {
        CAS.validateIntegration(activity)
        // The wait ends once an info line starting with Network [ is logged under CAS; the
        // INTERNET permission line must be there by then.
        idleUntil { ShadowLog.getLogsForTag("CAS").any { it.type == Log.INFO && it.msg.startsWith("Network [") } }
        assertTrue(ShadowLog.getLogsForTag("CAS").any { it.msg.contains("android.permission.INTERNET: declared") })
    }
}
