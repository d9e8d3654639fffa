/*
 * Checks that an AdColony bid request is built from the provider settings and that its bid wins
 * the show. A local HTTP endpoint stands at the settings key bidUrl. It keeps each posted request
 * and answers with one bid of price 2.5 and markup. The manager's settings list AdColony alone in
 * the interstitial waterfall. After one load and show, the first request kept is checked field by
 * field.
 */
package com.cleversolutions.adapters.adcolony

import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.settingsManager
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.startActivity
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdColonyBiddingTest {

    @Test
    fun bidRequestCarriesAdapterIdsAndItsResponseWins() {
        // The bid endpoint named by the settings key "bidUrl": it bids 2.5 with markup on each request.
        val requests = CopyOnWriteArrayList<JSONObject>()
        val endpoint = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The reply copies the first impression's id as impid, so the bid answers that impression.
        endpoint.createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.reader().readText()).also { requests += it }
            val imp = request.getJSONArray("imp").getJSONObject(0).getString("id")
            val reply = """{"seatbid":[{"bid":[{"impid":"$imp","price":2.5,"adm":"markup"}]}]}""".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        endpoint.start()
        val activity = startActivity()
        // The provider settings are a JSON string inside the outer JSON, so their quotes are
        // escaped. bidUrl carries the endpoint's port, which is known only once create has bound
        // port 0.
        val manager = settingsManager(activity, """{"providers":[{"net":"AdColony","settings":
            "{\"appId\":\"app1\",\"sspId\":\"ssp1\",\"inter_rtb\":\"zone1\",\"bidUrl\":\"http://127.0.0.1:${endpoint.address.port}\"}"}],
            "interstitial":[0]}""")
        assertEquals(listOf("shown AdColony", "complete", "closed"), manager.loadAndShow(activity, AdType.Interstitial))
        // The endpoint stops once the show has closed. The requests it kept stay in the list for
        // the checks below.
        endpoint.stop(0)
        val request = requests.first()
        assertEquals("zone1", request.getJSONArray("imp").getJSONObject(0).getString("tagid"))
        assertEquals("app1", request.getJSONObject("app").getString("id"))
        assertEquals("ssp1", request.getJSONObject("ext").getString("sspid"))
        val adapter = MediationAdapterRegistry.getAdapter("AdColony") as AdColonyAdapter
        // buyeruid must equal the signals of the adapter that the registry holds for AdColony,
        // read after the show.
        assertEquals(adapter.signals, request.getJSONObject("user").getString("buyeruid"))
    }
}
