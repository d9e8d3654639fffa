/*
 * Exercises CASTestActivity, a screen that edits CAS settings and the manager's enabled types.
 * Each test first creates a test manager and then builds a fresh activity, which must pick up that
 * manager and host a single CASSettingsFragment. The tests drive its switches, number fields,
 * spinners and buttons. They read the effects back from the global CAS.settings, the manager, the
 * banner held by CASTestActivity and the activity's started intents.
 */
package com.cleversolutions.ads.testsuit

import android.os.Looper
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.initTestManager
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CASTestActivityTest {
    /**
     * Created before the activity so that the screen opens with this manager.
     */
    private val manager = initTestManager(startActivity())
    private val activity = Robolectric.buildActivity(CASTestActivity::class.java).setup().get()

    private fun switch(id: Int) = activity.findViewById<SwitchCompat>(id)

    @Test
    fun opensWithTheCurrentManager() {
        assertSame(manager, CASTestActivity.manager)
        assertTrue(activity.supportFragmentManager.fragments.single() is CASSettingsFragment)
    }

    @Test
    fun switchesChangeSettingsAndEnabledTypes() {
        switch(R.id.switchDebugMode).performClick()
        assertTrue(CAS.settings.debugMode)
        switch(R.id.switchMute).performClick()
        assertTrue(CAS.settings.mutedAdSounds)
        // A second of main-looper time is run before the type switches are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val ids = mapOf(AdType.Banner to R.id.switchBannerEnabled, AdType.Interstitial to R.id.switchInterEnabled,
            AdType.Rewarded to R.id.switchRewardedEnabled)
        for ((type, id) in ids) {
            // Each type switch starts checked; one click disables its type, which the manager
            // applies asynchronously.
            assertTrue(switch(id).isChecked)
            switch(id).performClick()
            runUntil { !manager.isEnabled(type) }
        }
    }

    @Test
    fun numberFieldsChangeIntervals() {
        activity.findViewById<EditText>(R.id.editBannerRefresh).setText("45")
        activity.findViewById<EditText>(R.id.editInterInterval).setText("20")
        assertEquals(45, CAS.settings.bannerRefreshInterval)
        assertEquals(20, CAS.settings.interstitialInterval)
        // An empty field is ignored, so the refresh stays at 45.
        activity.findViewById<EditText>(R.id.editBannerRefresh).setText("")
        assertEquals(45, CAS.settings.bannerRefreshInterval)
    }

    @Test
    fun spinnersSetBannerSizeAndLoadingMode() {
        // Spinner index 3 must give LEADERBOARD and index 5 loading mode 5; the looper is idled so
        // the selection listeners run.
        activity.findViewById<AppCompatSpinner>(R.id.bannerSize).setSelection(3)
        activity.findViewById<AppCompatSpinner>(R.id.managerMode).setSelection(5)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AdSize.LEADERBOARD, CASTestActivity.banner!!.getSize())
        assertEquals(5, CAS.settings.loadingMode)
    }

    @Test
    fun buttonsOpenDialogRestartAndFinish() {
        activity.findViewById<android.view.View>(R.id.openTestFragment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("fragment_edit_name") is TestFragment)
        // This button must finish the activity and start a new CASTestActivity.
        activity.findViewById<android.view.View>(R.id.openTestActivity).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(CASTestActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A second instance is built because the first one is already finishing.
        val other = Robolectric.buildActivity(CASTestActivity::class.java).setup().get()
        other.findViewById<android.view.View>(R.id.exitApp).performClick()
        assertTrue(other.isFinishing)
    }
}
