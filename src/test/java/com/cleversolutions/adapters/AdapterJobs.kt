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
import java.io.File
import java.nio.file.Files

/** The events of a manager, a banner view or a shown ad, in order. */
open class Events : AdCallback, AdLoadCallback, LoadAdCallback {
    val list: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    override fun onShown(ad: AdStatusHandler) { list += "shown ${ad.network}" }
    override fun onShowFailed(message: String) { list += "showFailed $message" }
    override fun onClicked() {}
    override fun onComplete() { list += "complete" }
    override fun onClosed() { list += "closed" }
    override fun onAdLoaded(type: AdType) { list += "loaded" }
    override fun onAdFailedToLoad(type: AdType, error: String) { list += "failed $error" }
    override fun onAdLoaded() { list += "loaded" }
    override fun onAdFailedToLoad(error: AdError) { list += "failed ${error.message}" }
}

/** A test-mode manager whose waterfall holds [net] alone: the extras block every other network. Loads on request. */
fun initAlone(activity: Activity, net: String): MediationManager {
    CAS.settings.loadingMode = 5
    return initTestManager(activity, "blockNets" to AdNetwork.values().filter { it != net }.joinToString(" "))
}

/** Starts the settings stand-in with [providers] (net to settings JSON), all in every waterfall, for the id "app". */
fun serveSettings(vararg providers: Pair<String, String>, extra: String = ""): SettingsServer {
    val dir = Files.createTempDirectory("settings").toFile()
    val list = providers.joinToString(",") { """{"net":"${it.first}","settings":${org.json.JSONObject.quote(it.second)}}""" }
    val order = providers.indices.joinToString(",", "[", "]")
    File(dir, "app.json").writeText("""{"providers":[$list],"banner":$order,"interstitial":$order,"rewarded":$order$extra}""")
    return SettingsServer(dir).apply { start(0) }
}

/** A builder of the manager "app" that takes its settings from [server]; loads on request. */
fun buildFrom(server: SettingsServer): CAS.ManagerBuilder {
    CAS.settings.loadingMode = 5
    return CAS.buildManager().withManagerId("app").withMediationExtras("settingsUrl", "http://127.0.0.1:${server.port}")
}

/** An initialized manager with the settings of [serveSettings]. */
fun initWithSettings(activity: Activity, vararg providers: Pair<String, String>, extra: String = ""): MediationManager {
    val server = serveSettings(*providers, extra = extra)
    try {
        val result = InitResult()
        val manager = buildFrom(server).withInitListener(result).initialize(activity)
        idleUntil { result.success != null }
        return manager
    } finally {
        server.stop()
    }
}


/** Loads a fullscreen ad of [type]; the manager's first load event. */
fun MediationManager.load(type: AdType): String {
    val events = Events()
    onAdLoadEvent.add(events)
    if (type == AdType.Interstitial) loadInterstitial() else loadRewardedAd()
    runUntil { events.list.isNotEmpty() }
    onAdLoadEvent.remove(events)
    return events.list[0]
}

/** Loads and shows an ad of [type] until it closes; the events it reported. */
fun MediationManager.loadAndShow(activity: Activity, type: AdType): List<String> {
    org.junit.Assert.assertEquals("loaded", load(type))
    val events = Events()
    if (type == AdType.Interstitial) showInterstitial(activity, events) else showRewardedAd(activity, events)
    runUntil { events.list.any { it == "closed" || it.startsWith("showFailed") } }
    return events.list
}

/** Puts a CASBannerView of the manager in the activity and starts its load. */
fun MediationManager.showBanner(activity: Activity) = CASBannerView(activity, this).also {
    activity.setContentView(it)
    it.loadNextAd()
}
