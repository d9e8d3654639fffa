/*
 * Runs the AloneJobs suite for myTarget with slot settings and two privacy extras, then adds
 * checks of its own. The first check is that each extra reaches MyTargetPrivacy. The other two are
 * banner auctions against a local BidServer. In each auction myTarget bids through a real-time
 * slot against a Yandex banner priced at 5.0, and the server's answer decides the winner. The test
 * parses the recorded POST body to see what the bid request carried. A win must load the bid's id
 * and lead to a GET /win request, while a loss must lead to a GET /loss request.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.adapters.BidServer
import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.provider
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdType
import com.cleversolutions.runUntil
import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The third argument is the network settings JSON; the pairs after it are extras, read back by
 * privacyExtrasSetTheirOwnConsent.
 */
class MyTargetTest : AloneJobs(
    "myTarget", MyTargetView::class.java, """{"appId":"77","sspId":5,"banner_SlotID":7,"inter_SlotID":8,"reward_SlotID":9}""",
    "MT_gdpr" to "1", "MT_ccpa" to "0"
) {
    override fun failNextLoad() { MyTargetManager.failNextLoad = true }
    /**
     * The expected no-fill text names slot 8, which matches the inter_SlotID in the settings
     * above.
     */
    override val noFill = "No ad for slot 8"

    @Test
    fun privacyExtrasSetTheirOwnConsent() {
        alone().load(AdType.Interstitial)
        // MT_gdpr of "1" must give user consent true, and MT_ccpa of "0" must give CCPA consent
        // true, each read from its own extra.
        assertEquals(true, MyTargetPrivacy.getUserConsent())
        assertEquals(true, MyTargetPrivacy.getCcpaUserConsent())
    }

    /** A banner auction: myTarget bids what [server] answers against a Yandex banner at 5.0, and [shown] wins; the bid request, the shown myTarget view. */
    private fun auction(server: BidServer, shown: String): Pair<JSONObject, MyTargetView?> {
        // userIP must reappear as the device ip in the request. banner lists providers 0 and 1
        // with bEcpm 0 and 5.0, so myTarget has no fixed price and must outbid Yandex's 5.0.
        val manager = withSettings("""{"userIP":"10.1.2.3","banner":[0,1],"bEcpm":[0,5.0],"providers":[
            ${provider("myTarget", """{"appId":"77","sspId":5,"banner_rtb":21}""")},${provider("Yandex", """{"banner_id":"R-1"}""")}]}""")
        val (event, view) = manager.showBanner(activity)
        assertEquals("shown $shown", event)
        // Takes the first POST to /api/bid from the server log and parses the text after the path
        // as the JSON body. It pairs that body with the MyTargetView found under the shown banner,
        // or null when another network's view is shown.
        return JSONObject(server.calls.first { it.startsWith("POST /api/bid ") }.substringAfter("/api/bid ")) to find(view)
    }

    @Test
    fun bidRequestCarriesTokenAppDeviceFloorAndTestFlagAndTheWonBidIdLoads() {
        // A 9.0 bid beats Yandex's 5.0, so myTarget must win the auction.
        val server = BidServer { bid(it, 9.0) }
        val (request, view) = auction(server, "myTarget")
        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("21", imp.getString("tagid"))
        // The floor sent is 0.0, not the competing 5.0.
        assertEquals(0.0, imp.getDouble("bidfloor"), 0.0)
        assertEquals(320, imp.getJSONObject("banner").getInt("w"))
        assertEquals("77", request.getJSONObject("app").getString("id"))
        assertEquals(activity.packageName, request.getJSONObject("app").getString("bundle"))
        assertEquals("10.1.2.3", request.getJSONObject("device").getString("ip"))
        assertEquals(MyTargetManager.getBidderToken(activity), request.getJSONObject("user").getJSONObject("ext").getString("buyeruid"))
        assertEquals(5, request.getJSONObject("ext").getInt("pid"))
        assertEquals(0, request.getInt("test"))
        assertEquals("b1", view!!.bidId)
        assertTrue(server.calls.contains("GET /win?p=5"))
    }

    @Test
    fun lostBidSendsItsLossNotice() {
        // A 1.0 bid loses to Yandex's 5.0, so no MyTargetView is on screen.
        val server = BidServer { bid(it, 1.0) }
        val view = auction(server, "Yandex").second
        assertEquals(null, view)
        // The loss notice can arrive after the auction returns, so the test waits for it instead
        // of asserting at once.
        runUntil { server.calls.contains("GET /loss?r=103&p=5") }
    }
}
