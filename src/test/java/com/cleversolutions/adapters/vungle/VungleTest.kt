/*
 * Runs the AloneJobs suite for Vungle, with app, publisher and endpoint ids and one placement per
 * format, and adds three checks. A medium-rectangle banner must show Vungle's ad with no
 * VungleBanner in the view tree. Two interstitial auctions copy the settings, add an inter_rtb
 * placement and let Vungle bid alone through a local BidServer. The test parses the POST to
 * /bid/t/ep1 to read the request. A bid carrying JSON markup must load and become playable for
 * RTB-1. A bid whose markup is plain text must fail as No Fill and send a loss notice.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.adapters.BidServer
import com.cleversolutions.adapters.AloneJobs
import com.cleversolutions.adapters.load
import com.cleversolutions.adapters.provider
import com.cleversolutions.adapters.showBanner
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.runUntil
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VungleTest : AloneJobs(
    "Vungle", VungleBanner::class.java, """{"ApplicationID":"app1","PublisherID":"pub1","EndPointID":"ep1",""" +
        """"banner_PlacementID":"B-1","banner_MREC":"M-1","inter_PlacementID":"I-1","reward_PlacementID":"R-1"}"""
) {
    override fun failNextLoad() { Vungle.failNextLoad = true }

    /** An interstitial auction where Vungle alone bids what [server] answers; the load event and the bid request. */
    private fun auction(server: BidServer): Pair<String, JSONObject> {
        // settings!! is the JSON passed to the constructor; the copy adds inter_rtb RTB-1, the tag
        // the bid request must then carry.
        val bidding = provider("Vungle", JSONObject(settings!!).put("inter_rtb", "RTB-1").toString())
        // interstitial lists only provider 0, so Vungle is the sole bidder and the load event
        // depends on its bid alone.
        val event = withSettings("""{"userIP":"10.1.2.3","interstitial":[0],"providers":[$bidding]}""").load(AdType.Interstitial)
        // The path ends in ep1, the EndPointID from the settings; the text after it is the request
        // body, parsed as JSON.
        return event to JSONObject(server.calls.first { it.startsWith("POST /bid/t/ep1 ") }.substringAfter("/ep1 "))
    }

    @Test
    fun mediumRectangleViewShowsTheNativeAd() {
        val (event, view) = alone().showBanner(activity, AdSize.MEDIUM_RECTANGLE)
        assertEquals("shown Vungle", event)
        // The MREC ad must show through a view other than VungleBanner.
        assertNull(find<VungleBanner>(view))
    }

    @Test
    fun bidRequestCarriesTokenAppDeviceFloorAndTestFlagAndTheMarkupLoads() {
        val (event, request) = auction(BidServer { bid(it, 2.0, """{"markup":1}""") })
        assertEquals("loaded", event)
        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("RTB-1", imp.getString("tagid"))
        assertEquals(0.0, imp.getDouble("bidfloor"), 0.0)
        // The bid token comes from Vungle.getAvailableBidTokens and sits under
        // imp.ext.vungle.bid_token.
        assertEquals(Vungle.getAvailableBidTokens(activity), imp.getJSONObject("ext").getJSONObject("vungle").getString("bid_token"))
        assertEquals("app1", request.getJSONObject("app").getString("id"))
        assertEquals("pub1", request.getJSONObject("app").getJSONObject("publisher").getString("id"))
        assertEquals(activity.packageName, request.getJSONObject("app").getString("bundle"))
        assertEquals("10.1.2.3", request.getJSONObject("device").getString("ip"))
        assertEquals(0, request.getInt("test"))
        assertEquals(1, request.getJSONObject("user").getJSONObject("ext").getInt("consent"))
        // The markup from the bid must have reached Vungle, which can then play RTB-1 with exactly
        // that markup.
        assertTrue(Vungle.canPlayAd("RTB-1", """{"markup":1}"""))
    }

    @Test
    fun invalidMarkupSendsTheLossNoticeAndFails() {
        val server = BidServer { bid(it, 2.0, "no markup") }
        assertEquals("failed No Fill", auction(server).first)
        // The loss notice is sent asynchronously, so the test waits for the call.
        runUntil { server.calls.contains("GET /loss?r=3&p=0") }
    }
}
