package com.cleversolutions.adapters.adcolony

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject
import java.util.UUID

/**
 * Performs an OpenRTB bid request for one AdColony zone, carrying the adapter's app id, SSP id,
 * publisher id and collected signals, and builds the matching agent from the returned markup.
 * The endpoint is read from the network settings key "bidUrl".
 */
internal class AdColonyBiddingUnit(type: Int, data: MediationInfo
                                   , private val zoneId: String
                                   , private val adapter: AdColonyAdapter
                                   , private val adSize: AdSize?)
    : BiddingUnit(type, data, true) {

    /**
     * Runs on the IO thread (callBidFromIOThread is true) and blocks until the reply is handled;
     * every early exit reports a failure.
     */
    override fun bid(context: Context, testMode: Int, adsSettings: AdsSettings, floor: String) {
        val url = data.readSettings().optString("bidUrl")
        if (url.isEmpty()) {
            onBidRequestFailed("Bid URL is not configured")
            return
        }
        // The signals arrive once the SDK is configured; without them there is nothing to bid with.
        if (adapter.signals.isEmpty()) {
            onBidRequestFailed("SIGNALS NOT READY YET")
            return
        }
        // A fresh id per request, used as both the request id and the impression id; the reply is
        // parsed against it.
        auctionId = UUID.randomUUID().toString()
        // type is the AdType flag: 1 banner, 2 interstitial, 4 rewarded.
        val format = when (type) {
            // Fullscreen formats send zero sizes with instl 1.
            2 -> "\"banner\":{\"h\":0,\"w\":0},\"instl\":1,"
            4 -> "\"video\":{\"h\":0,\"w\":0,\"ext\":{\"rewarded\":1}},\"instl\":1,"
            // A height is rounded down to the nearest supported banner height.
            1 -> when (val height = adSize?.height) {
                null -> {
                    onBidRequestFailed("Banner have no size")
                    return
                }
                in 250..Int.MAX_VALUE -> "\"banner\":{\"h\":250,\"w\":300},"
                in 90..249 -> "\"banner\":{\"h\":90,\"w\":728},"
                in 50..89 -> "\"banner\":{\"h\":50,\"w\":320},"
                else -> {
                    onBidRequestFailed("Not supported banner height $height")
                    return
                }
            }
            else -> {
                onBidRequestFailed("Not supported ad format")
                return
            }
        }
        // Only a child-tagged audience sends coppa 1; unset (0) and not children (2) both send 0.
        val coppa = if (adsSettings.taggedAudience == 1) "1" else "0"

        // OpenRTB zone bid request; the floor must already be a JSON number string
        val requestBody = "{" +
                "\"id\":\"$auctionId\"," +
                "\"imp\":[{\"id\":\"$auctionId\"," +
                    format +
                    "\"tagid\":\"$zoneId\"," +
                    "\"bidfloor\":$floor," +
                    "\"bidfloorcur\":\"USD\"" +
                "}]," +
                "\"app\":{\"id\":\"${adapter.appID}\",\"bundle\":\"${context.packageName}\"," +
                    "\"publisher\":{\"id\":\"${adapter.publisherId}\"}}," +
                "\"device\":{\"ua\":\"$deviceUserAgent\",\"ip\":\"$ipV4\"," +
                    "\"dnt\":0,\"lmt\":0,\"ifa\":\"$advertId\"" +
                "}," +
                "\"regs\":{\"coppa\":$coppa}," +
                "\"user\":{\"buyeruid\":\"${adapter.signals}\"}," +
                "\"ext\":{\"sspid\":\"${adapter.sspId}\"}," +
                "\"at\":1," +
                "\"tmax\":2000," +
                "\"cur\":[\"USD\"]," +
                "\"test\":$testMode" +
                "}"

        // A 200 reply goes to handlePOSTResponse; any other code or exception goes to
        // onBidRequestFailed.
        processPOSTRequest(url, requestBody)
    }

    /**
     * Called for the winner; the markup is read from the bid that handlePOSTResponse kept.
     */
    override fun initAgent(): MediationAgent {
        return when (type) {
            // The agent gets the same zone plus the bid markup, passed to the request as "adm".
            1 -> AdColonyBannerAgent(zoneId, adMarkup)
            2 -> AdColonyInterstitialAgent(zoneId, false, adMarkup)
            // The same agent class with the rewarded flag set.
            4 -> AdColonyInterstitialAgent(zoneId, true, adMarkup)
            else -> throw NotImplementedError()
        }
    }

    override fun handlePOSTResponse(response: JSONObject) {
        // super stores the parsed bid, which stays null when the reply holds none.
        super.handlePOSTResponse(response)
        if (bid == null)
            // A response without a bid counts as a no-fill 204, with no delay before retry.
            onBidRequestFailed(BiddingError(204, "Loaded empty Bid", response), null, -1)
        else onRequestSuccess()
    }
}
