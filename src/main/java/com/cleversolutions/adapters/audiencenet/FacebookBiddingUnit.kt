/*
 * Runs a server-side bid for one Audience Network placement. bid fetches a bidder token, builds an
 * OpenRTB JSON body for the format and posts it. overrideRequestProperty adds the token as a
 * header, and handlePOSTResponse decides success or failure. initAgent then creates the matching
 * agent with adMarkup, so the ad loads that exact bid. buyerUid is shared between bid and the
 * header hook, so bid must run first.
 */
package com.cleversolutions.adapters.audiencenet

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.ErrorLogger
import com.facebook.ads.BidderTokenProvider
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.UUID

internal class FacebookBiddingUnit(type: Int, data: MediationInfo
                                   , private val appId: String
                                   , private val platformId: String
                                   , private val placementId: String
                                   , private val adSize: AdSize?)
    : BiddingUnit(type, data, true) {

    /**
     * Bidder token from the SDK, also reused as the routing header value.
     */
    private var buyerUid: String? = null

    override fun bid(context: Context, testMode: Int, adsSettings: AdsSettings, floor: String) {
        buyerUid = BidderTokenProvider.getBidderToken(context)
        // A null or empty token ends the bid before any request is built.
        if (buyerUid.isNullOrEmpty()) {
            onBidRequestFailed("IDENTITY TOKEN NOT READY YET")
            return
        }
        // A fresh id for each bid. It is used as both the request id and the single impression id.
        auctionId = UUID.randomUUID().toString()
        val format: String
        when (type) {
            2 -> {
                format = "\"banner\": {\"h\":0,\"w\":0},\"instl\":1,"
            }
            4 -> {
                format = "\"video\": {\"h\":0,\"w\":0,\"ext\":{\"videotype\":\"rewarded\"}},"
            }
            1 -> {
                // Banner heights are bucketed down: 300 becomes 250, 100 becomes 90 and 60 becomes
                // 50. A height of 40, or a missing size, fails the bid.
                format = when (val height = adSize?.height) {
                    null -> {
                        onBidRequestFailed("Banner have no size")
                        return
                    }
                    in 250..Int.MAX_VALUE -> "\"banner\": {\"h\":250,\"w\":-1},"
                    in 90..249 -> "\"banner\": {\"h\":90,\"w\":-1},"
                    in 50..89 -> "\"banner\": {\"h\":50,\"w\":-1},"
                    else -> {
                        onBidRequestFailed("Not supported banner height $height")
                        return
                    }
                }
            }
            8 -> {
                format = "\"native\": {\"h\":-1,\"w\":-1},"
            }
            else -> {
                onBidRequestFailed("Not supported ad format")
                return
            }
        }
        val bundle = context.packageName
        // COPPA is flagged only when taggedAudience equals 1.
        val coppa = if (adsSettings.taggedAudience == 1) "1" else "0"

        // OpenRTB placement bid request
        val requestBody = "{" +
                "\"id\":\"$auctionId\"," +
                "\"imp\":[{\"id\":\"$auctionId\"," +
                    format +
                    "\"bidfloor\":$floor," +
                    "\"tagid\":\"$placementId\"" +
                "}]," +
                "\"app\":{\"bundle\":\"$bundle\",\"publisher\":{\"id\":\"$appId\"}}," +
                "\"device\":{\"ua\":\"$deviceUserAgent\",\"ip\":\"$ipV4\"," +
                    "\"dnt\":0,\"lmt\":0,\"ifa\":\"$advertId\"" +
                "}," +
                "\"regs\":{\"coppa\":$coppa}," +
                "\"user\":{\"buyeruid\":\"$buyerUid\"}," +
                "\"ext\":{\"platformid\":\"$platformId\"}," +
                "\"at\":2," +
                "\"tmax\":2000," +
                "\"test\":$testMode" +
                "}"

        // The body splices floor in unquoted, so floor must already be valid JSON number text.
        // appId appears both in this URL path and as the publisher id.
        processPOSTRequest("https://an.facebook.com/$appId/placementbid.ortb", requestBody)
    }

    override fun overrideRequestProperty(conn: HttpURLConnection) {
        super.overrideRequestProperty(conn)
        // Relies on the buyerUid set at the start of bid.
        conn.setRequestProperty("X-FB-Pool-Routing-Token", buyerUid)
    }

    override fun onBidRequestFailed(error: BiddingError, conn: HttpURLConnection?, delayRetry: Long) {
        if (conn != null) {
            // When a connection exists, the error header and request id header are appended to the
            // message. A missing header appears as the text null.
            error.message += " " + conn.getHeaderField("x-fb-an-errors") +
                    " Request ID:" + conn.getHeaderField("x-fb-an-request-id")
            ErrorLogger.d("x-fb-debug: " + conn.getHeaderField("x-fb-debug"))
        }
        super.onBidRequestFailed(error, conn, delayRetry)
    }

    override fun initAgent(): MediationAgent {
        // Only types 1, 2 and 4 map to agents; any other type throws.
        return when (type) {
            2 -> FacebookInterstitialAgent(placementId, adMarkup)
            4 -> FacebookRewardedAgent(placementId, adMarkup)
            1 -> FacebookBannerAgent(placementId, adMarkup)
            else -> throw NotImplementedError()
        }
    }

    override fun handlePOSTResponse(response: JSONObject) {
        super.handlePOSTResponse(response)
        // Checked after super has handled the response. A bid that is still null is reported as
        // code 204, with no connection and a delayRetry of -1.
        if (bid == null)
            onBidRequestFailed(BiddingError(204, "Loaded empty Bid", response), null, -1)
        else onRequestSuccess()
    }
}
