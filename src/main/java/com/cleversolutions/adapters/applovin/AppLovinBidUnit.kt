/*
 * Runs a bid for a MAX ad unit by creating a type-specific agent that loads the ad. It then turns
 * the loaded ad's revenue into a USD bid price. The agent reports back through handleLoadedAd or
 * handleLoadError, and results from any agent other than the current one are ignored. A win notice
 * answers with an empty JSON object; a loss notice drops the agent only once the bid has expired.
 */
package com.cleversolutions.adapters.applovin

import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

import java.util.Locale

import org.json.JSONObject

internal class AppLovinBidUnit(
    type: Int, data: MediationInfo,
    val unitId: String, private val adapter: AppLovinAdapter
) : BiddingUnit(type, data, false) {

    init {
        demandSource = "MAX"
        // Accuracy 1 marks a price taken from reported revenue; handleLoadedAd switches to 2 when
        // the price is only an estimate.
        priceAccuracy = 1
    }

    val sdk: AppLovinSdk
        get() = adapter.sdk

    override fun bid(
        context: Context, testMode: Int,
        settings: AdsSettings, floor: String
    ) {
        val agent = when (type) {
            1 -> {
                BannerAgent(this)
            }
            2 -> InterstitialAgent(this)
            4 -> RewardedAgent(this)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    override fun isAdCached(): Boolean {
        if (!super.isAdCached()) return false
        val agent = agent
        return agent != null && agent.isAdCached()
    }

    override fun initAgent(): MediationAgent = agent!!

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        if (isExpired()) {
            agent?.log("Ad has Expired")
            agent = null
            resetBid()
        }
    }

    fun handleLoadedAd(agent: MediationAgent, loadedAd: MaxAd?) {
        // A late callback from a replaced or dropped agent must not overwrite the current bid.
        if (this.agent != agent) return
        if (loadedAd == null) {
            agent.onAdFailedToLoad("Loaded but ad info is null")
            onBidRequestFailed("Loaded but ad info is null")
            return
        }
        val price: Double
        val demandSource = loadedAd.networkName
        this.demandSource = demandSource
        val revenue = loadedAd.revenue
        // A negative revenue means the price is unknown. The network name is mapped to the
        // framework's name, such as "tiktok" to Pangle, and that network's eCPM is looked up
        // instead.
        if (revenue < 0) {
            agent.warning("Loaded with unknown price from ${this.demandSource}")
            agent.priceAccuracy = 2
            priceAccuracy = 2
            this.demandSource = when (demandSource.lowercase(Locale.ENGLISH)) {
                "applovin" -> adapter.net
                "facebook" -> "Facebook"
                "tiktok" -> "Pangle"
                else -> this.demandSource
            }
            price = BiddingUnit.findNetworkECPM(this.demandSource, type)
        } else {
            agent.priceAccuracy = 1
            priceAccuracy = 1
            // Revenue is per impression, so the eCPM is revenue times 1000; for example, 0.0025
            // gives a price of 2.5.
            price = revenue * 1000.0
        }
        val response = JSONObject().put("demand", this.demandSource)
        bid = BidResponse(
            response, "", "",
            "USD", price, ""
        )
        // The bid gets an expiry, and sendLossNotice drops the agent once that expiry has passed.
        setExpiredDelay()
        onRequestSuccess()
    }

    fun handleLoadError(agent: MediationAgent, unitId: String?, error: MaxError?) {
        if (this.agent != agent) return
        if (error == null) {
            onBidRequestFailed("No Fill")
        } else {
            val bidError = BiddingError(error.code, error.message + "|" + error.adLoadFailureInfo, null)
            onBidRequestFailed(bidError, null, -1L)
        }
    }
}
