package com.cleversolutions.adapters

import android.app.Activity
import android.os.Looper
import com.cleversolutions.InitResult
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.idleUntil
import com.cleversolutions.initTestManager
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.startActivity
import com.cleversolutions.stubs.SettingsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** Like idleUntil, but moves the emulated clock on too (20 ms a step), so the library's delayed jobs run. */
fun runUntil(done: () -> Boolean) = idleUntil(30000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

/** Records the content callbacks of a shown ad, in order. */
class ShowResult : AdCallback {
    val events = ArrayList<String>()
    var network: String? = null
    override fun onShown(ad: AdStatusHandler) { network = ad.network; events += "shown" }
    override fun onShowFailed(message: String) { events += "failed: $message" }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
}

/** Records a banner's or app-open ad's load events. */
class LoadResult : LoadAdCallback {
    var loaded = false
    var error: AdError? = null
    override fun onAdLoaded() { loaded = true }
    override fun onAdFailedToLoad(error: AdError) { this.error = error }
}

/** Records the ad types a manager reported loaded. */
class LoadedTypes : AdLoadCallback {
    val types: MutableSet<AdType> = ConcurrentHashMap.newKeySet()
    override fun onAdLoaded(type: AdType) { types += type }
    override fun onAdFailedToLoad(type: AdType, error: String) {}
}

/** Initializes a manager with the [settings] JSON served by the settings stand-in; [loaded] hears its loads from the start. */
fun initRemoteManager(activity: Activity, settings: String, loaded: LoadedTypes): MediationManager {
    val dir = Files.createTempDirectory("settings").toFile()
    File(dir, "remote.json").writeText(settings)
    val server = SettingsServer(dir).apply { start(0) }
    val result = InitResult()
    val manager = CAS.buildManager().withManagerId("remote").withInitListener(result)
        .withMediationExtras("settingsUrl", "http://127.0.0.1:${server.port}").initialize(activity)
    manager.onAdLoadEvent.add(loaded)
    idleUntil { result.success != null }
    server.stop()
    return manager
}

/** Shows a CASBannerView until it holds a view of [viewClass]; returns its content callbacks. */
fun showBanner(activity: Activity, manager: MediationManager, viewClass: Class<*>): ShowResult {
    val banner = CASBannerView(activity, manager)
    val result = ShowResult()
    banner.setContentCallback(result)
    activity.setContentView(banner)
    runUntil { viewClass.isInstance(banner.getChildAt(0)) && result.network != null }
    return result
}

/** Shows an interstitial or rewarded ad once ready, checks its callbacks and waits for the next load. */
fun showAndClose(activity: Activity, manager: MediationManager, type: AdType): ShowResult {
    runUntil { manager.isAdReady(type) }
    val result = ShowResult()
    if (type == AdType.Interstitial) manager.showInterstitial(activity, result)
    else manager.showRewardedAd(activity, result)
    runUntil { "closed" in result.events }
    // An interstitial completes when it closes.
    assertEquals(listOf("shown", "complete", "closed"), result.events)
    runUntil { manager.isAdReady(type) }
    return result
}

/**
 * The waterfall jobs of one network alone: a test-mode manager with every other network in
 * "blockNets" and without last-page ads; [failNextLoad] sets the SDK stand-in's no-fill switch.
 */
abstract class AloneJobs(private val net: String, private val bannerView: Class<*>, private val failNextLoad: () -> Unit) {
    protected val activity = startActivity()
    protected val manager = initTestManager(activity, "blockNets" to AdNetwork.values().filter { it != net }.joinToString(" "))
        .apply { lastPageAdContent = null }
    // The adapter outlives the test, so its initialization must end within it.
    private val adapter = MediationAdapterRegistry.getAdapter(net)!!.also { runUntil { it.state == 0 || it.state == 2 } }

    @Test
    fun initializesAlone() {
        assertTrue(adapter.isInitialized)
        assertEquals(listOf(net), manager.getMediationOrder(AdType.Interstitial).map { it.net })
    }

    @Test
    fun bannerViewShowsNetworkView() = assertEquals(net, showBanner(activity, manager, bannerView).network)

    @Test
    fun interstitialShowsAndCloses() = assertEquals(net, showAndClose(activity, manager, AdType.Interstitial).network)

    @Test
    fun rewardedShowsCompletesAndCloses() = assertEquals(net, showAndClose(activity, manager, AdType.Rewarded).network)

    @Test
    fun failedLoadEndsWaterfallWithNoFill() {
        runUntil { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        failNextLoad()
        val result = LoadResult()
        CASBannerView(activity, manager).setLoadCallback(result)
        runUntil { result.error != null }
        assertEquals("No Fill", result.error!!.message)
        assertEquals("No Fill", manager.getMediationStatus(AdType.Banner).single()!!.error)
    }
}
