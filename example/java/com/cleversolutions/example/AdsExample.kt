/*
 * Checks a full load, show and close cycle by reading only the activity's printed log. Each wait
 * must see its line before the next tap or dismissal. Otherwise a click could reach a fullscreen
 * ad that has not loaded yet.
 */
package com.cleversolutions.example

import com.cleversolutions.idleUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Starts the example Activity under Robolectric and does what its user would: waits, taps, closes. */
@RunWith(RobolectricTestRunner::class)
class AdsExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Polls until the printed list holds exactly this line. A partial match does not count.
        fun waitFor(line: String) = idleUntil { activity.printed.contains(line) }
        waitFor("Interstitial loaded")
        waitFor("Rewarded loaded")
        waitFor("Banner shown by LastPage")
        activity.showInterstitial.performClick()
        waitFor("Interstitial shown by LastPage")
        // The test expects the shown ad to be the latest dialog, and dismissing it leads to the
        // closed line.
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("Interstitial closed")
        activity.showRewarded.performClick()
        waitFor("Rewarded shown by LastPage")
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("Rewarded closed")
        // The rewarded completion is never waited for, so it must already be printed by the time
        // the closed line appears.
        assertTrue(activity.printed.contains("Rewarded completed"))
    }
}
