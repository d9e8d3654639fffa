/*
 * Runs one FairBid bid for a CAS ad type: bid builds a format agent, and that agent's FairBid
 * callbacks return through onImpressionData or onLoadFailed, which turn the result into a
 * BidResponse or a 204 bidding error. The unit and its current agent share state: each callback
 * first checks that it comes from the agent the unit still holds, so results from a replaced agent
 * are dropped. sendLossNotice clears the agent and bid only after the loaded ad has expired.
 */
package com.cleversolutions.adapters.fairbid

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.fairbid.ads.ImpressionData
import org.json.JSONObject

class FairBidBiddingUnit(
    type: Int,
    data: MediationInfo,
    val placementId: Int
) : BiddingUnit(type, data, false) {

    init {
        // Starts at 1 and is switched to 2 in onImpressionData when FairBid does not disclose the
        // price.
        priceAccuracy = 1
        demandSource = "FairBid"
    }

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        // Type codes 1, 2 and 4 pick the banner, interstitial and rewarded agents; any other type
        // throws NotImplementedError before a request starts.
        val agent = when (type) {
            1 -> FairBidBannerAgent(this)
            2 -> InterstitialAgent(placementId.toString(), this)
            4 -> RewardedAgent(placementId.toString(), this)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    override fun initAgent(): MediationAgent {
        return agent!!
    }

    override fun isAdCached(): Boolean {
        // A null agent makes this false even when the base unit reports a cached bid.
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // Replies at once with an empty JSON object.
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        if (isExpired) {
            agent?.log("Loaded ad has Expired")
            agent = null
            resetBid()
        }
    }

    fun onImpressionData(agent: MediationAgent, info: ImpressionData) {
        if (agent != this.agent) return // Agent is out of date
        demandSource = info.demandSource ?: "FairBid"
        var ecpm = info.netPayout
        // A negative payout or an UNDISCLOSED accuracy counts as unknown price; the eCPM is then
        // looked up by demand source name and type, so a "facebook" source in any letter case is
        // first rewritten to "Facebook".
        if (ecpm < 0.0 || info.priceAccuracy === ImpressionData.PriceAccuracy.UNDISCLOSED) {
            agent.warning("Loaded with unknown price from $demandSource")
            agent.priceAccuracy = 2
            priceAccuracy = 2
            if (demandSource.equals("facebook", true)) demandSource = "Facebook"
            ecpm = BiddingUnit.findNetworkECPM(demandSource, type)
        } else {
            agent.priceAccuracy = 1
            priceAccuracy = 1
            // netPayout is per impression, so for example 0.0025 becomes an eCPM of 2.5.
            ecpm *= 1000.0
        }
        bid = BidResponse(
            JSONObject()
                .put("demand", demandSource),
            "",
            "",
            info.currency,
            ecpm,
            ""
        )
        // The bid and expiry are set first so they are in place when the agent and unit report
        // success.
        setExpiredDelay()
        agent.onAdLoaded()
        onRequestSuccess()
    }


    fun onLoadFailed(agent: MediationAgent, error: String) {
        if (agent != this.agent) return // Agent is out of date
        agent.onAdFailedToLoad(error)
        // Reported as error code 204 carrying the FairBid message.
        onBidRequestFailed(BiddingError(204, error, null), null, -1L)
    }
}
