package com.cleversolutions.adapters

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.InitResult
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.idleUntil
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.nio.file.Files
import java.time.Duration
import java.util.Collections

/**
 * The jobs every network passes when it alone makes the waterfall (the settings stand-in lists it alone, loading
 * on request). A subclass names the network, its banner view class, its settings and failing-load switch, and the
 * mediation extras of every manager of the class: adapters are created and initialized once a JVM.
 */
@RunWith(RobolectricTestRunner::class)
abstract class WaterfallJobs(
    private val net: String, private val bannerClass: Class<*>, protected val settings: String,
    private vararg val extras: Pair<String, String>
) {
    protected val activity = startActivity()

    abstract fun failNextLoad()

    /** The events of a manager, a banner view or a shown ad, in order. */
    class Events : AdCallback, AdLoadCallback, LoadAdCallback {
        val list: MutableList<String> = Collections.synchronizedList(ArrayList())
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

    /** Like idleUntil, with the fake clock running along, so delayed tasks of the library's threads come due. */
    protected fun waitFor(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }

    /** A manager with the settings the settings stand-in serves: [json] holds AdsSettingsData fields. */
    protected fun withSettings(json: String): MediationManager {
        CAS.settings.loadingMode = 5
        val dir = Files.createTempDirectory("settings").toFile()
        File(dir, "app.json").writeText(json)
        val server = SettingsServer(dir)
        server.start(0)
        try {
            val result = InitResult()
            var builder = CAS.buildManager().withManagerId("app").withInitListener(result)
                .withMediationExtras("settingsUrl", "http://127.0.0.1:${server.port}")
            extras.forEach { builder = builder.withMediationExtras(it.first, it.second) }
            val manager = builder.initialize(activity)
            waitFor { result.success != null }
            return manager
        } finally {
            server.stop()
        }
    }

    protected fun provider(net: String, settings: String) = JSONObject().put("net", net).put("settings", settings)

    protected fun alone() = withSettings("""{"banner":[0],"interstitial":[0],"rewarded":[0],"providers":[${provider(net, settings)}]}""")

    /** Loads an ad of [type]; the manager's first load event. */
    protected fun MediationManager.load(type: AdType): String {
        val events = Events()
        onAdLoadEvent.add(events)
        if (type == AdType.Interstitial) loadInterstitial() else loadRewardedAd()
        waitFor { events.list.isNotEmpty() }
        onAdLoadEvent.remove(events)
        return events.list[0]
    }

    /** Loads and shows an ad of [type] until it closes; the events of the shown ad. */
    protected fun MediationManager.loadAndShow(type: AdType): List<String> {
        assertEquals("loaded", load(type))
        val events = Events()
        if (type == AdType.Interstitial) showInterstitial(activity, events) else showRewardedAd(activity, events)
        waitFor { events.list.any { it == "closed" || it.startsWith("showFailed") } }
        return events.list
    }

    /** Shows a CASBannerView of [manager] in the activity; its first load event and the view. */
    protected fun showBanner(manager: MediationManager): Pair<String, CASBannerView> {
        val events = Events()
        val view = CASBannerView(activity, manager)
        view.setLoadCallback(events)
        activity.setContentView(view)
        view.loadNextAd()
        waitFor { events.list.isNotEmpty() }
        return events.list[0] to view
    }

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
        assertTrue(MediationAdapterRegistry.getAdapter(net)!!.isInitialized)
        assertEquals(listOf(net), manager.getMediationOrder(AdType.Interstitial).map { it.net })
    }

    @Test
    fun bannerViewShowsTheNetworkBanner() {
        val (event, view) = showBanner(alone())
        assertEquals("loaded", event)
        assertTrue(find<View>(view)?.isShown == true)
    }

    @Test
    fun interstitialShowsAndCloses() {
        assertEquals(listOf("shown $net", "complete", "closed"), alone().loadAndShow(AdType.Interstitial))
    }

    @Test
    fun rewardedShowsCompletesAndCloses() {
        assertEquals(listOf("shown $net", "complete", "closed"), alone().loadAndShow(AdType.Rewarded))
    }

    @Test
    fun failedLoadEndsTheWaterfall() {
        val manager = alone()
        failNextLoad()
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
        // the failed network waits out its delay: the next load does not ask it again
        assertEquals("failed No Fill", manager.load(AdType.Interstitial))
    }
}

/**
 * A bidder's host on 127.0.0.1: every https URL of this JVM goes to it (the fixed bidder hosts are not reachable),
 * it records each request as "METHOD path?query body", answers a POST with [reply] of the posted JSON and a GET with 204.
 */
class BidServer(private val reply: BidServer.(JSONObject) -> String) {
    val calls: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            calls += "${exchange.requestMethod} ${exchange.requestURI} $body".trim()
            val out = if (exchange.requestMethod == "POST") reply(this@BidServer, JSONObject(body)).toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(if (out.isEmpty()) 204 else 200, if (out.isEmpty()) -1 else out.size.toLong())
            exchange.responseBody.use { it.write(out) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        base = url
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
