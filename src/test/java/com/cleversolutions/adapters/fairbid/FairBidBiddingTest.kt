/*
 * Checks that FairBid's bid wins only when it beats SuperAwesome's waterfall eCPM of 1.0. One
 * manager serves both loads: a payout of 0.002 must show FairBid's ad, and 0.0005 must hand the
 * show to SuperAwesome.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.settingsManager
import com.cleversolutions.ads.AdType
import com.cleversolutions.startActivity
import com.fyber.FairBid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidBiddingTest {

    /** FairBid bids against a SuperAwesome ad worth 1.0 in the waterfall. */
    @Test
    fun fairBidWinsWhenItsPriceIsHighest() {
        val activity = startActivity()
        val manager = settingsManager(activity, """{"providers":[
            {"net":"FairBid","settings":"{\"appId\":120554,\"inter_Id\":349780}"},
            {"net":"SuperAwesome","settings":"{\"inter_Id\":30473}"}],
            "interstitial":[0,1],"iEcpm":[0,1.0]}""")
        // The payout is changed between the two loads on the same manager, so each load must read
        // it anew.
        FairBid.netPayout = 0.002
        assertEquals("shown FairBid", manager.loadAndShow(activity, AdType.Interstitial)[0])
        FairBid.netPayout = 0.0005
        assertEquals("shown SuperAwesome", manager.loadAndShow(activity, AdType.Interstitial)[0])
    }
}
