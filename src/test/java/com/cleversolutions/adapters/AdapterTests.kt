package com.cleversolutions.adapters

import android.app.Activity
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
import com.cleversolutions.stubs.SettingsServer
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Collections

/**
 * A test-mode manager whose waterfall holds [net] alone. Ads load only when asked (manual mode),
 * and no last-page ad stands in for a failed load.
 */
fun aloneManager(activity: Activity, net: String): MediationManager {
    CAS.settings.loadingMode = 5
    return initTestManager(activity, "blockNets" to AdNetwork.values().filter { it != net }.joinToString(" "))
        .apply { lastPageAdContent = null }
}

/** A manual-mode manager with the settings [json] from the settings stand-in. */
fun settingsManager(activity: Activity, json: String): MediationManager {
    CAS.settings.loadingMode = 5
    val dir = Files.createTempDirectory("settings").toFile()
    File(dir, "app.json").writeText(json)
    val server = SettingsServer(dir)
    server.start(0)
    try {
        val result = InitResult()
        val manager = CAS.buildManager().withManagerId("app").withInitListener(result)
            .withMediationExtras("settingsUrl", "http://127.0.0.1:${server.port}").initialize(activity)
        idleUntil { result.success != null }
        return manager
    } finally {
        server.stop()
    }
}

/** As idleUntil, with the looper clock running too, so that the library's delayed posts come due. */
private fun await(done: () -> Boolean) = idleUntil { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); done() }

/** Load and content events in the order they came. */
private class PlayEvents : AdLoadCallback, LoadAdCallback, AdCallback {
    val list: MutableList<String> = Collections.synchronizedList(ArrayList())
    override fun onAdLoaded(type: AdType) { list += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String) { list += "failed $type $error" }
    override fun onAdLoaded() { list += "loaded" }
    override fun onAdFailedToLoad(error: AdError) { list += "failed ${error.message}" }
    override fun onShown(ad: AdStatusHandler) { list += "shown ${ad.network}" }
    override fun onShowFailed(message: String) { list += "show failed $message" }
    override fun onClicked() { list += "clicked" }
    override fun onComplete() { list += "complete" }
    override fun onClosed() { list += "closed" }
}

/** Loads an interstitial or rewarded ad through the manager and returns its load event. */
fun MediationManager.loadAd(type: AdType): String {
    val events = PlayEvents()
    onAdLoadEvent.add(events)
    if (type == AdType.Interstitial) loadInterstitial() else loadRewardedAd()
    await { events.list.isNotEmpty() }
    onAdLoadEvent.remove(events)
    return events.list[0]
}

/** Loads and shows an interstitial or rewarded ad, and returns its content events up to its close. */
fun MediationManager.play(activity: Activity, type: AdType): List<String> {
    assertEquals("loaded $type", loadAd(type))
    val events = PlayEvents()
    if (type == AdType.Interstitial) showInterstitial(activity, events) else showRewardedAd(activity, events)
    await { events.list.any { it == "closed" || it.startsWith("show failed") } }
    return events.list
}

/** Puts a banner view in the activity, loads it and returns what it shows, or why it failed. */
fun showBanner(activity: Activity, manager: MediationManager): String {
    val events = PlayEvents()
    val banner = CASBannerView(activity, manager)
    banner.setContentCallback(events)
    banner.setLoadCallback(events)
    activity.setContentView(banner)
    banner.loadNextAd()
    await { events.list.any { it.startsWith("shown") || it.startsWith("failed") } }
    return events.list.first { it.startsWith("shown") || it.startsWith("failed") }
}
