package com.cleversolutions.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.InitResult
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.initTestManager
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import com.cleversolutions.stubs.SettingsServer
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.nio.file.Files
import java.util.Collections

/** The events of a manager, a banner view or a shown ad, in order. */
open class Events : AdCallback, AdLoadCallback, LoadAdCallback {
    val list: MutableList<String> = Collections.synchronizedList(ArrayList())
    override fun onShown(ad: AdStatusHandler) { list += "shown ${ad.network}" }
    override fun onShowFailed(message: String) { list += "showFailed $message" }
    /**
     * Clicks are not recorded, so the expected event lists never hold a click.
     */
    override fun onClicked() {}
    override fun onComplete() { list += "complete" }
    override fun onClosed() { list += "closed" }
    override fun onAdLoaded(type: AdType) { list += "loaded" }
    override fun onAdFailedToLoad(type: AdType, error: String) { list += "failed $error" }
    override fun onAdLoaded() { list += "loaded" }
    override fun onAdFailedToLoad(error: AdError) { list += "failed ${error.message}" }
}

/**
 * A test-mode manager whose waterfall holds [net] alone: the extras block every other network. Ads load only when
 * asked, and no last-page ad stands in for a failed load.
 */
fun aloneManager(activity: Activity, net: String): MediationManager {
    // Set before the manager is built, so the manager loads only when asked.
    CAS.settings.loadingMode = 5
    // Every other network name, joined by spaces, goes into the "blockNets" extra.
    return initTestManager(activity, "blockNets" to AdNetwork.values().filter { it != net }.joinToString(" "))
        .apply { lastPageAdContent = null }
}

/**
 * The settings stay a JSON string inside the provider object, not a nested object.
 */
fun provider(net: String, settings: String) = JSONObject().put("net", net).put("settings", settings)

/** Settings that list [providers] (net to its settings JSON), all in every waterfall, and the fields [extra]. */
fun waterfallOf(vararg providers: Pair<String, String>, extra: String = ""): String {
    // Every provider in listed order: two providers give "[0,1]" for the banner, interstitial and
    // rewarded waterfalls.
    val order = providers.indices.joinToString(",", "[", "]")
    // [extra] is spliced in before the closing brace, so it must start with a comma, as in
    // ,"iEcpm":[0,2.0].
    return """{"providers":${JSONArray(providers.map { provider(it.first, it.second) })},"banner":$order,"interstitial":$order,"rewarded":$order$extra}"""
}

/** Starts the settings stand-in with the settings [json] (AdsSettingsData fields) of the manager id "app". */
fun serveSettings(json: String): SettingsServer {
    val dir = Files.createTempDirectory("settings").toFile()
    // The file name matches the manager id "app" that buildFrom asks for.
    File(dir, "app.json").writeText(json)
    return SettingsServer(dir).apply { start(0) }
}

/** A builder of the manager "app" that takes its settings from [server]; loads on request. */
fun buildFrom(server: SettingsServer): CAS.ManagerBuilder {
    CAS.settings.loadingMode = 5
    // Each manager of these tests reads its settings from this local URL.
    return CAS.buildManager().withManagerId("app").withMediationExtras("settingsUrl", "http://127.0.0.1:${server.port}")
}

/** An initialized manager with the settings [json] of the settings stand-in and the mediation [extras]. */
fun settingsManager(activity: Activity, json: String, vararg extras: Pair<String, String>): MediationManager {
    val server = serveSettings(json)
    try {
        val result = InitResult()
        // withMediationExtras returns the builder, so each extra is chained onto the last one.
        var builder = buildFrom(server).withInitListener(result)
        extras.forEach { builder = builder.withMediationExtras(it.first, it.second) }
        val manager = builder.initialize(activity)
        // Init ends either way (success true or false); the settings have been read before the
        // server stops.
        runUntil { result.success != null }
        return manager
    } finally {
        // The server stops even when init throws, so no port stays open.
        server.stop()
    }
}

/** Loads a fullscreen ad of [type]; the manager's first load event. */
fun MediationManager.load(type: AdType): String {
    val events = Events()
    // Added before the load starts, so a quick first event is not missed.
    onAdLoadEvent.add(events)
    if (type == AdType.Interstitial) loadInterstitial() else loadRewardedAd()
    runUntil { events.list.isNotEmpty() }
    // Removed so that later loads do not append to this list; the result is "loaded" or "failed
    // <message>".
    onAdLoadEvent.remove(events)
    return events.list[0]
}

/** Loads and shows an ad of [type] until it closes; the events of the shown ad. */
fun MediationManager.loadAndShow(activity: Activity, type: AdType): List<String> {
    // The ad must load before it can show.
    assertEquals("loaded", load(type))
    val events = Events()
    if (type == AdType.Interstitial) showInterstitial(activity, events) else showRewardedAd(activity, events)
    // A failed show never closes, so either end stops the wait; a full run gives ["shown AdMob",
    // "complete", "closed"].
    runUntil { events.list.any { it == "closed" || it.startsWith("showFailed") } }
    return events.list
}

/** Puts a CASBannerView of the manager and [size] in the activity and loads it; what it shows (or why it failed), and the view. */
fun MediationManager.showBanner(activity: Activity, size: AdSize = AdSize.BANNER): Pair<String, CASBannerView> {
    val events = Events()
    val view = CASBannerView(activity, this).apply { setSize(size) }
    // Both callbacks are set before the view is attached and loads, so its first event is caught.
    view.setContentCallback(events)
    view.setLoadCallback(events)
    activity.setContentView(view)
    view.loadNextAd()
    runUntil { events.list.any { it.startsWith("shown") || it.startsWith("failed") } }
    // Only the first "shown" or "failed" event counts; later refreshes are ignored.
    return events.list.first { it.startsWith("shown") || it.startsWith("failed") } to view
}

/**
 * The jobs every network passes when it alone makes the waterfall, loading on request: a subclass names the
 * network, its banner view class and failing-load switch, and either its [settings] served by the settings
 * stand-in with the mediation [extras] of every manager of the class (adapters are created and initialized once
 * a JVM), or none for a test-mode manager that blocks every other network.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AloneJobs(
    private val net: String, private val bannerClass: Class<*>, protected val settings: String? = null,
    private vararg val extras: Pair<String, String>
) {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity.
     */
    protected val activity = startActivity()

    abstract fun failNextLoad()

    /** The error the failed network's status keeps after [failNextLoad]. */
    protected open val noFill = "No Fill"

    /** The interstitial waterfall of [manager] and its statuses (a bidding-only network overrides this). */
    protected open fun units(manager: MediationManager): Pair<List<MediationInfo>, List<AdStatusHandler?>> =
        manager.getMediationOrder(AdType.Interstitial) to manager.getMediationStatus(AdType.Interstitial)

    protected fun withSettings(json: String) = settingsManager(activity, json, *extras)

    /**
     * With no settings, a test-mode manager blocks the other networks; otherwise the network alone
     * is served as the waterfall.
     */
    protected fun alone() = if (settings == null) aloneManager(activity, net) else withSettings(waterfallOf(net to settings))

    /** The network's banner view inside [view]. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> find(view: View): T? = if (bannerClass.isInstance(view)) view as T
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find<T>(group.getChildAt(it)) } }

    @After
    fun stopBidders() = BidServer.stopAll()

    @Test
    fun initializes() {
        val manager = alone()
        assertEquals("loaded", manager.load(AdType.Interstitial))
        // The network's load succeeded, so its adapter must exist and report itself initialized.
        assertTrue(MediationAdapterRegistry.getAdapter(net)!!.isInitialized)
        assertEquals(listOf(net), units(manager).first.map { it.net })
    }

    @Test
    fun bannerViewShowsTheNetworkBanner() {
        val (event, view) = alone().showBanner(activity)
        assertEquals("shown $net", event)
        assertTrue(find<View>(view)?.isShown == true)
    }

    @Test
    fun interstitialShowsAndCloses() {
        assertEquals(listOf("shown $net", "complete", "closed"), alone().loadAndShow(activity, AdType.Interstitial))
    }

    @Test
    fun rewardedShowsCompletesAndCloses() {
        assertEquals(listOf("shown $net", "complete", "closed"), alone().loadAndShow(activity, AdType.Rewarded))
    }

    @Test
    fun failedLoadEndsTheWaterfall() {
        val manager = alone()
        failNextLoad()
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
        // The network is the waterfall's only line, so its status is the single entry.
        assertEquals(noFill, units(manager).second.single()!!.error)
        // the failed network waits out its delay: the next load does not ask it again
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
    }
}

/**
 * A bidder's host on 127.0.0.1: every https URL of this JVM goes to it (the fixed bidder hosts are not reachable),
 * it records each request as "METHOD path?query body", answers a POST with [reply] of the posted JSON and a GET with 204.
 */
class BidServer(private val reply: BidServer.(JSONObject) -> String) {
    /**
     * Synchronized because the server's handler thread appends while the test reads.
     */
    val calls: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // trim drops the trailing space left by an empty body, as in "GET /win?p=2.5".
            calls += "${exchange.requestMethod} ${exchange.requestURI} $body".trim()
            val out = if (exchange.requestMethod == "POST") reply(this@BidServer, JSONObject(body)).toByteArray() else ByteArray(0)
            // With the com.sun HttpServer, a length of -1 means no body, while 0 would mean
            // chunked, so a 204 goes out with -1.
            exchange.sendResponseHeaders(if (out.isEmpty()) 204 else 200, if (out.isEmpty()) -1 else out.size.toLong())
            exchange.responseBody.use { it.write(out) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        // The latest server takes every redirected request, because the handler reads base at each
        // connection.
        base = url
        // Reading the lazy value installs the URL handler factory, which Java allows only once a
        // JVM.
        redirect
        running += server
    }

    /** A response with one bid for the first impression of [request]. */
    fun bid(request: JSONObject, price: Double, adm: String = "") = JSONObject().put("id", request.getString("id"))
        .put("seatbid", JSONArray().put(JSONObject().put("seat", "s1").put("bid", JSONArray().put(JSONObject()
            .put("id", "b1").put("impid", request.getJSONArray("imp").getJSONObject(0).getString("id"))
            .put("price", price).put("adm", adm)
            .put("nurl", "$url/win?p=\${AUCTION_PRICE}").put("burl", "$url/bill?p=\${AUCTION_PRICE}")
            .put("lurl", "$url/loss?r=\${AUCTION_LOSS}&p=\${AUCTION_PRICE}"))))).toString()

    companion object {
        private var base = ""
        private val running = ArrayList<HttpServer>()

        // The running servers are stopped and then forgotten; base still names the last one.
        fun stopAll() = running.apply { forEach { it.stop(0) } }.clear()

        private val redirect by lazy {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = URL(base + u.file).openConnection()
                }
            }
        }
    }
}
