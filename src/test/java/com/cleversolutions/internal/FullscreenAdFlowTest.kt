/*
 * Holds helpers shared by the internal flow tests and then runs the interstitial and rewarded ad
 * flows. Events writes each callback from four listener types as one line in a synchronized list,
 * which tests count and wait on. syncWorker drains CASHandler and then the main looper, and
 * clickAndCloseLastPage works on the newest dialog. Each FullscreenAdFlowTest builds an activity
 * and a test manager that serves last-page content. Because the global settings and the last
 * interstitial close time outlive a test, they are reset after each one.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.*
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.idleUntil
import com.cleversolutions.initTestManager
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.lastpagead.LastPageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** Records every callback as a line, e.g. "shown LastPage" or "loaded Interstitial". */
class Events : AdCallback, AdLoadCallback, LoadAdCallback, AdStatusListener {
    /**
     * Synchronized because callbacks can come from other threads while the test reads the list.
     */
    val list: MutableList<String> = Collections.synchronizedList(ArrayList())
    override fun onShown(ad: AdStatusHandler) { list += "shown ${ad.network}" }
    override fun onShowFailed(message: String) { list += "showFailed $message" }
    override fun onClicked() { list += "clicked" }
    override fun onComplete() { list += "complete" }
    override fun onClosed() { list += "closed" }
    override fun onAdLoaded(type: AdType) { list += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String) { list += "failed $type $error" }
    /**
     * The load callbacks without a type are the banner ones, so a banner load writes "loaded"
     * while a manager load writes "loaded Interstitial".
     */
    override fun onAdLoaded() { list += "loaded" }
    /**
     * Errors are written as code and message, e.g. "failed 101 Size changed".
     */
    override fun onAdFailedToLoad(error: AdError) { list += "failed ${error.code} ${error.message}" }
    override fun onAdStatusChanged(agent: AdStatusHandler) { list += "status ${agent.network} ${agent.status}" }
    fun count(line: String) = list.count { it == line }
    /**
     * Idles until the line has been seen at least times times; e.g. closeAd(2) waits for the
     * second "closed".
     */
    fun waitFor(line: String, times: Int = 1) = idleUntil { count(line) >= times }
}

/**
 * An extra pair that joins every AdNetwork name with spaces under blockNets.
 */
val allNetworks = "blockNets" to AdNetwork.values().joinToString(" ")
val content = LastPageAdContent("Our game", "Play it", "https://example.com/game", "", "")

/** Waits until the worker thread has run the tasks posted so far, then runs what they posted to the main thread. */
fun syncWorker() {
    val done = AtomicBoolean()
    // The main looper is idled only after the flag is set, so work that the earlier worker tasks
    // posted to it is not missed.
    CASHandler.post(Runnable { done.set(true) })
    idleUntil { done.get() }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Clicks the last-page ad on screen, then its close button. */
fun clickAndCloseLastPage() {
    // The ad is in the newest dialog. The first child of its content frame holds the LastPageView
    // at index 0 and the close button at index 1.
    val frame = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    (frame.getChildAt(0) as LastPageView).performClick()
    frame.getChildAt(1).performClick()
}

@RunWith(RobolectricTestRunner::class)
class FullscreenAdFlowTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val manager = initTestManager(activity, allNetworks).also { it.lastPageAdContent = content }
    private val events = Events()

    @After
    fun resetSettings() {
        // Restores interval 0, loading mode 2 and no interstitial fallback, and clears the close
        // time so the next test's interval starts fresh.
        CAS.settings.interstitialInterval = 0
        CAS.settings.loadingMode = 2
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        MediationAdapterRegistry.lastInterstitialCloseTime.set(0)
    }

    private fun closeAd(times: Int = 1) {
        // Closes the shown ad by dismissing its dialog, then waits for that many "closed" lines in
        // total.
        ShadowDialog.getLatestDialog().dismiss()
        events.waitFor("closed", times)
    }

    @Test
    fun interstitialLoadsShowsOpensLinkAndCloses() {
        manager.onAdLoadEvent.add(events)
        manager.loadInterstitial()
        events.waitFor("loaded Interstitial")
        assertTrue(manager.isAdReady(AdType.Interstitial))
        manager.showInterstitial(activity, events)
        events.waitFor("shown LastPage")
        assertTrue(manager.isFullscreenAdVisible)
        clickAndCloseLastPage()
        events.waitFor("closed")
        // The full order: the click comes before complete, and complete comes before closed.
        assertEquals(listOf("loaded Interstitial", "shown LastPage", "clicked", "complete", "closed"), events.list)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(content.destinationURL, intent.dataString)
        assertFalse(manager.isFullscreenAdVisible)
    }

    @Test
    fun showRefusedWhileAnAdIsUpAndWithinTheInterval() {
        CAS.settings.interstitialInterval = 60
        manager.showInterstitial(activity, events)
        events.waitFor("shown LastPage")
        // A rewarded show while the interstitial is still up is refused.
        manager.showRewardedAd(activity, events)
        events.waitFor("showFailed Ad already displayed.")
        closeAd()
        // After the close, a second interstitial within the 60-second interval is refused, and the
        // interstitial reports not ready.
        manager.showInterstitial(activity, events)
        events.waitFor("showFailed The interval between impressions Ad has not yet passed.")
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun rewardedCompletesAndStartsNoInterstitialInterval() {
        CAS.settings.interstitialInterval = 60
        manager.onAdLoadEvent.add(events)
        manager.loadRewardedAd()
        events.waitFor("loaded Rewarded")
        manager.showRewardedAd(activity, events)
        events.waitFor("shown LastPage")
        clickAndCloseLastPage()
        events.waitFor("closed")
        assertEquals(listOf("loaded Rewarded", "shown LastPage", "clicked", "complete", "closed"), events.list)
        // The rewarded close did not start the 60-second interval, so this interstitial shows at
        // once.
        manager.showInterstitial(activity, events)
        events.waitFor("shown LastPage", 2)
        closeAd(2)
    }

    @Test
    fun rewardedFallsBackToTheInterstitialWhenAllowed() {
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        var shownType: AdType? = null
        // Passes every callback to events and also records which ad type actually showed.
        manager.showRewardedAd(activity, object : AdCallback by events {
            override fun onShown(ad: AdStatusHandler) { shownType = ad.adType; events.onShown(ad) }
        })
        events.waitFor("shown LastPage")
        // With the fallback allowed, a rewarded request is served by an interstitial.
        assertEquals(AdType.Interstitial, shownType)
        closeAd()
    }

    @Test
    fun withoutLastPageContentLoadAndShowFail() {
        // This content is not accepted and the earlier content stays.
        manager.lastPageAdContent = LastPageAdContent("No link", "", "", "", "")
        assertSame(content, manager.lastPageAdContent)
        manager.lastPageAdContent = null
        manager.onAdLoadEvent.add(events)
        // With no content, the load fails as No Fill and both kinds of show fail the same way.
        manager.loadInterstitial()
        events.waitFor("failed Interstitial No Fill")
        manager.showInterstitial(activity, events)
        events.waitFor("showFailed No Fill")
        manager.showRewardedAd(activity, events)
        events.waitFor("showFailed No Fill", 2)
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun manualLoadingModeLoadsOnlyWhenAsked() {
        // In loading mode 5 nothing loads on its own, only after loadNextAd or loadInterstitial.
        CAS.settings.loadingMode = 5
        val banner = CASBannerView(activity, manager)
        banner.setLoadCallback(events)
        activity.setContentView(banner)
        syncWorker()
        syncWorker()
        // Two worker syncs later the banner still has no child and no events.
        assertEquals(0, banner.childCount)
        assertTrue(events.list.isEmpty())
        banner.loadNextAd()
        events.waitFor("loaded")
        manager.onAdLoadEvent.add(events)
        manager.showInterstitial(activity, events)
        events.waitFor("shown LastPage")
        closeAd()
        // In this mode an impression uses up the ad, and the manager asks for a new load instead
        // of fetching one itself.
        events.waitFor("failed Interstitial Impression done. Please use Load Ad again.")
        assertFalse(manager.isAdReady(AdType.Interstitial))
        manager.loadInterstitial()
        events.waitFor("loaded Interstitial")
        assertTrue(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun disabledInterstitialRefusesLoadAndShowWhileOthersGoOn() {
        manager.onAdLoadEvent.add(events)
        manager.setEnabled(AdType.Interstitial, false)
        manager.loadInterstitial()
        // The load failure reads "Manager is disabled", while the show failure adds "!".
        events.waitFor("failed Interstitial Manager is disabled")
        manager.showInterstitial(activity, events)
        events.waitFor("showFailed Manager is disabled!")
        assertTrue(manager.isEnabled(AdType.Banner) && manager.isEnabled(AdType.Rewarded))
        manager.showRewardedAd(activity, events)
        events.waitFor("shown LastPage")
        closeAd()
        // Re-enabling the type starts a load without any loadInterstitial call.
        manager.setEnabled(AdType.Interstitial, true)
        events.waitFor("loaded Interstitial")
        manager.showInterstitial(activity, events)
        events.waitFor("shown LastPage", 2)
        closeAd(2)
    }

    @Test
    fun appReturnShowsInterstitialUnlessSkippedOrDisabled() {
        // Pauses, stops, restarts and resumes the activity, syncing the worker on both sides so
        // return handling finishes before the checks.
        fun leaveAndReturn() {
            syncWorker()
            controller.pause().stop().restart().resume()
            syncWorker()
        }
        manager.enableAppReturnAds(events)
        // The first return is skipped and the second shows an ad. After disabling, the third shows
        // none, so the count stays at one.
        manager.skipNextAppReturnAds()
        leaveAndReturn()
        assertEquals(0, events.count("shown LastPage"))
        leaveAndReturn()
        events.waitFor("shown LastPage")
        closeAd()
        manager.disableAppReturnAds()
        leaveAndReturn()
        assertEquals(1, events.count("shown LastPage"))
    }
}
