/*
 * Checks that CASBridgeSettings.applySettings parses a JSON string into the global CAS.settings,
 * and that the bridge's own getters read the same values back. The second test pins how bad input
 * is handled. Keys left out keep their earlier values, out-of-range numbers are dropped while
 * valid keys beside them still apply, and malformed JSON leaves tagging and debug mode as they
 * were.
 */
package com.cleversolutions.ads.platforms

import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASBridgeSettingsTest {
    private val settings = CAS.settings

    @Test
    fun appliesSettingsAndReadsThemBack() {
        // childrenTagged 2 must read back as tagged, ccpa 2 must be stored as ccpaStatus 1, and
        // bannerRefresh 45 must come back as refreshBannerDelay 45.
        CASBridgeSettings.applySettings("""{"debugMode":true,"loadingMode":5,"childrenTagged":2,"ccpa":2,"muted":true,"bannerRefresh":45}""")
        CASBridgeSettings.consent = true
        assertTrue(settings.debugMode && CASBridgeSettings.nativeDebug)
        assertEquals(5, settings.loadingMode)
        assertEquals(5, CASBridgeSettings.loadingMode)
        assertTrue(settings.isTaggedForChildren && CASBridgeSettings.taggedForChildren)
        assertEquals(1, settings.ccpaStatus)
        assertTrue(settings.mutedAdSounds && CASBridgeSettings.mutedAdSounds)
        assertEquals(45, CASBridgeSettings.refreshBannerDelay)
        assertTrue(settings.consent && CASBridgeSettings.consent)
    }

    @Test
    fun keepsWhatTheJsonLeavesOutOrGetsWrong() {
        CASBridgeSettings.applySettings("""{"childrenTagged":2,"loadingMode":1,"bannerRefresh":45}""")
        // loadingMode 9 and bannerRefresh -1 are rejected, so the earlier 1 and 45 stay; muted in
        // the same JSON still applies.
        CASBridgeSettings.applySettings("""{"loadingMode":9,"bannerRefresh":-1,"muted":true}""")
        assertTrue(settings.isTaggedForChildren)
        assertEquals(1, settings.loadingMode)
        assertEquals(45, settings.bannerRefreshInterval)
        assertTrue(settings.mutedAdSounds)
        // This JSON is cut off, so childrenTagged 1 is not applied either and the earlier state
        // stays whole.
        CASBridgeSettings.applySettings("""{"childrenTagged":1,"debugMode":tru""")
        assertTrue(settings.isTaggedForChildren)
        assertFalse(settings.debugMode)
    }
}
