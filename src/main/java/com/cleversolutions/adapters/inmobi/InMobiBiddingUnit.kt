/*
 * Runs an InMobi bid for one placement. bid creates a banner agent for type 1 and an interstitial
 * agent for any other type, then has that agent preload on CASHandler.main. The agent's listener
 * reports the fetch back through handleBidLoaded or handleBidFailure, which either record the
 * price and demand source or fail the request. The same agent later serves the ad through
 * initAgent.
 */
package com.cleversolutions.adapters.inmobi

import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import org.json.JSONObject

class InMobiBiddingUnit(type: Int, data: MediationInfo, private val placementId: Long)
    : BiddingUnit(type, data, false) {

    private var demandSource = "InMobi"

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        initAgentOnBidRequest(
            if (getType() == 1)
                InMobiBannerAgent(placementId, this)
            else InMobiInterstitialAgent(placementId, this)
        )
        // A throw while preloading, including a failed cast to BiddingAgent, fails the bid request
        // instead of escaping.
        CASHandler.main(object : Runnable {
            override fun run() {
                try {
                    (getAgent() as BiddingAgent).preloadForBidding(context, this@InMobiBiddingUnit)
                } catch (th: Throwable) {
                    onBidRequestFailed(th.toString())
                }
            }
        })
    }

    public override fun getDemandSource(): String {
        return demandSource
    }

    public override fun initAgent(): MediationAgent {
        // Throws when no agent exists, for example after an expired loss notice has cleared it.
        return getAgent()!!
    }

    public override fun sendLossNotice(reason: Int, price: Double) {
        // A loss notice drops the agent and resets the bid only once the bid has expired;
        // otherwise both are kept.
        if (isExpired()) {
            getAgent()?.log("Ad has Expired")
            setAgent(null)
            resetBid()
        }
    }

    public override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        listener.onBidResponse(JSONObject())
    }

    fun handleBidLoaded(agent: MediationAgent, adMetaInfo: AdMetaInfo) {
        // Callbacks from any agent other than the current one, such as one cleared after expiry,
        // are ignored.
        if (getAgent() != agent) {
            return
        }
        val info = adMetaInfo.bidInfo
        // The demand source comes from adSourceName in the bid info and falls back to InMobi.
        val source = info.optString("adSourceName", "InMobi")
        setDemandSource(source)
        // The price is adMetaInfo.bid in USD, and the raw bid info travels with the response.
        setBid(
            BidResponse(
            info, "",
            "", "USD", priceBid = adMetaInfo.bid, ""
        ))
        setExpiredDelay()
        onRequestSuccess()
    }

    fun handleBidFailure(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (getAgent() != agent) {
            return
        }
        onBidRequestFailed(status.message)
    }

    override fun setDemandSource(demandSource: String) {
        this.demandSource = demandSource
    }

    interface BiddingAgent {
        @MainThread
        fun preloadForBidding(context: Context, bidding: InMobiBiddingUnit)
    }
}
