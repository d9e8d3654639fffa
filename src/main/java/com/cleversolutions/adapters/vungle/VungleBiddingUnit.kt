/*
 * Builds a JSON bid request by hand for a Vungle placement, posts it to a Vungle bid endpoint, and
 * turns the reply into a mediation agent. bid gathers a bid token, device, app and privacy data,
 * then writes either a video impression or one of three fixed banner sizes depending on adSize.
 * When a POST response is handled, the held bid must carry markup that parses as AdMarkup;
 * otherwise a loss notice is sent and the bid fails. initAgent may only run once valid markup is
 * held, and it picks the agent by type. onBidRequestFailed adds a server header to every failure
 * that carries a connection.
 */
package com.cleversolutions.adapters.vungle

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.vungle.warren.AdMarkup
import com.vungle.warren.Vungle
import java.net.HttpURLConnection
import java.util.Locale
import org.json.JSONObject

/**
 * A null adSize means a fullscreen video request. A non-null adSize selects a banner by its
 * height.
 */
class VungleBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val placementId: String,
    private val appId: String,
    private val accountId: String,
    private val vungleVersion: String,
    private val endPointId: String,
    private val adSize: AdSize?
) : BiddingUnit(type, data, true) {

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        // Without a bid token the request stops before any auction id is created or set.
        val bidToken = Vungle.getAvailableBidTokens(context)
        if (bidToken.isNullOrEmpty()) {
            onBidRequestFailed("Bid token is empty")
            return
        }
        // The same id serves as both the request id and the single impression id below.
        val auctionId = createAuctionId(24)
        setAuctionId(auctionId)

        // Building payload
        val packageName = context.packageName
        val lang = Locale.getDefault().language
        val coppa = if (adSettings.getTaggedAudience() == 1) "1" else "0"
        val connectionType = getNetworkConnectId(context)
        val scrSize = getScreenSizePxl(context)
        val isExternal = isExternalStorageAllowed(context)
        val w = scrSize.x
        val h = scrSize.y
        // put("ext") replaces any earlier "ext" entry on this object, so the consent value is
        // overwritten rather than added to on each bid.
        val userTargeting = BiddingUnit.userTargeting
        val userExt = JSONObject()
        // Consent is reported as 0 only when the user consent status is 2
        userExt.put("consent", if (adSettings.getUserConsent() == 2) 0 else 1)
        userTargeting.put("ext", userExt)

        // Build bid
        val bidRequest = StringBuilder(2048)
        bidRequest.append("{\"id\":\"$auctionId\",")
        val imp = bidRequest.append("\"imp\":[{")
        imp.append("\"id\":\"$auctionId\",")
        // Height picks the format. Null gives video; 250 or more gives 300x250, also tagged MREC
        // in ext; 90 to 249 gives 728x90; 50 to 89 gives 320x50. For example, height 40 fails and
        // no request is sent.
        val size = adSize?.height
        when {
            size == null -> {
                imp.append("\"video\":{")
                    .append("\"mimes\":[\"video/mp4\"],")
                    .append("\"minduration\":0,")
                    .append("\"maxduration\":60,")
                    .append("\"protocols\":[2,5],")
                    .append("\"w\":").append(w).append(',')
                    .append("\"h\":").append(h).append(',')
                    .append("\"linearity\":1,")
                    .append("\"minbitrate\": 250,")
                    .append("\"maxbitrate\": 9999,")
                    .append("\"playbackmethod\":[1,2,3,4],")
                    .append("\"delivery\":[2],")
                    .append("\"skip\":1,")
                    .append("\"boxingallowed\":1,")
                    .append("\"pos\":7,")
                    .append("\"ext\":{\"skip\":1")
                // Rewarded ad type
                if (type == 4)
                    // This is written inside the video ext object, so the closing "}}" below ends
                    // both ext and video.
                    imp.append(",\"videotype\": \"rewarded\", \"rewarded\": 1 ")
                imp.append("}},")
            }
            size > 249 -> imp.append("\"banner\":{\"w\":300,\"h\":250,\"format\":")
                .append("[{\"w\":300,\"h\":250}],\"api\":[5]},")
            size > 89 -> imp.append("\"banner\":{\"w\":728,\"h\":90,\"format\":")
                .append("[{\"w\":728,\"h\":90}],\"api\":[5]},")
            size > 49 -> imp.append("\"banner\":{\"w\":320,\"h\":50,\"format\":")
                .append("[{\"w\":320,\"h\":50}],\"api\":[5]},")
            else -> return onBidRequestFailed("NOT SUPPORTED AD FORMAT")
        }
        imp.append("\"displaymanager\":\"Vungle\",")
        imp.append("\"displaymanagerver\":\"").append(vungleVersion).append("\",")
        imp.append("\"tagid\":\"").append(placementId).append("\",")
        imp.append("\"instl\":1,")
        // floor is inserted raw as a JSON number, so it must already be a numeric string such as
        // "0.5".
        imp.append("\"bidfloor\":").append(floor).append(',')
        imp.append("\"bidfloorcur\":\"USD\",")
        imp.append("\"secure\":1,")
        imp.append("\"ext\":{")
        // Only the 300x250 case is tagged MREC, and the tag is written before the vungle object
        // inside ext.
        if (size != null && size > 249)
            imp.append("\"impType\":\"MREC\",")
        imp.append("\"vungle\":{")
        imp.append("\"bid_token\":\"").append(bidToken).append("\"")
        // This closes the vungle object, the impression ext, the impression and the imp array.
        imp.append("}").append("}}],")
        // The app, device, regs and user sections follow as one chained append. appCategories and
        // blockedAdCategories are inserted verbatim, so each must be empty or a complete fragment
        // ending in a comma. deviceGEO and userTargeting are written directly as JSON values, test
        // carries testMode as-is, and tmax is fixed at 2000.
        bidRequest.append("\"app\":{")
            .append("\"id\":\"").append(appId).append("\",")
            .append("\"name\":\"").append(BiddingUnit.appName).append("\",")
            .append("\"storeurl\":\"https://play.google.com/store/apps/details?id=").append(packageName).append("\",")
            .append("\"privacypolicy\":1,")
            .append("\"bundle\":\"").append(packageName).append("\",")
            .append(BiddingUnit.appCategories)
            .append("\"sdk\":{")
            .append("\"name\":\"VungleDroid\",")
            .append("\"ver\":\"").append(vungleVersion).append("\"},")
            .append("\"publisher\":{\"id\":\"").append(accountId).append("\"}")
            .append("},")
            .append("\"device\":{")
            .append("\"ua\":\"").append(BiddingUnit.deviceUserAgent).append("\",")
            .append("\"dnt\":0,")
            .append("\"lmt\":0,")
            .append("\"ip\":\"").append(BiddingUnit.ipV4).append("\",")
            .append("\"devicetype\":").append(BiddingUnit.deviceType).append(',')
            .append("\"make\":\"").append(BiddingUnit.deviceMake).append("\",")
            .append("\"model\":\"").append(BiddingUnit.deviceModel).append("\",")
            .append("\"os\":\"android\",")
            .append("\"osv\":\"").append(BiddingUnit.osVersion).append("\",")
            .append("\"w\":").append(w).append(',')
            .append("\"h\":").append(h).append(',')
            .append("\"language\":\"").append(lang)
            .append("\",\"connectiontype\":").append(connectionType)
            .append(',')
            .append("\"ext\":{")
            .append("\"sdcard\":").append(isExternal).append(',')
            .append("\"isSdCardAvailable\":").append(isExternal).append(',')
            .append("\"marketplace\":\"google\"")
            .append("},")
            .append("\"ifa\":\"").append(BiddingUnit.advertId).append("\",")
            .append("\"geo\":").append(BiddingUnit.deviceGEO)
            .append("}, ")
            .append("\"at\":1,")
            .append("\"test\":").append(testMode).append(',')
            .append("\"tmax\":").append(2000).append(',')
            .append("\"cur\":[\"USD\"],").append("\"regs\":{ ")
            .append("\"coppa\":").append(coppa)
            .append("},")
            .append(BiddingUnit.blockedAdCategories)
            .append("\"user\":").append(userTargeting)
            .append("}")

        // endPointId is appended to the path without encoding.
        processPOSTRequest("https://rtb.api.vungle.com/bid/t/" + endPointId, bidRequest.toString())
    }

    override fun handlePOSTResponse(response: JSONObject) {
        super.handlePOSTResponse(response)
        // The local copy allows a smart cast and keeps the reference after this.bid is cleared
        // below.
        val bid = bid
        if (bid == null) {
            onBidRequestFailed(BiddingError(204, "Loaded empty Bid", response), null, -1L)
            return
        }
        // A bid whose markup AdMarkup cannot parse counts as unusable even though a bid arrived.
        if (AdMarkup.fromString(bid.adm) == null) {
            // The rejected bid is dropped from the unit. A loss notice with reason 3 and price 0.0
            // is sent by GET only if a URL is produced.
            this.bid = null
            //Notify loss price
            bid.createLossNoticeUrl(3, 0.0)
                ?.also { url -> processGETRequest(url, null) }

            onBidRequestFailed(BiddingError(406, "Loaded invalid AdMarkup", response), null, -1L)
        } else {
            // Success is reported only when the markup parses.
            onRequestSuccess()
        }
    }

    override fun initAgent(): MediationAgent {
        // This throws if no markup is held, so agents must be created only after a successful
        // response.
        val adMarkup = adMarkup!!
        // Any type other than 1, 2 or 4 throws NotImplementedError.
        return when (type) {
            // Banner
            1 -> {
                // Only the exact MEDIUM_RECTANGLE size gets the native banner agent. For example,
                // a size 280 high that is not MEDIUM_RECTANGLE bids as 300x250 but uses the
                // standard banner agent.
                if (adSize == AdSize.MEDIUM_RECTANGLE) {
                    VungleNativeBannerAgent(placementId, adMarkup)
                } else {
                    VungleBannerAgent(placementId, adMarkup)
                }
            }
            // Interstitial and rewarded
            2, 4 -> VungleFullscreenAgent(placementId, adMarkup)
            else -> throw NotImplementedError()
        }
    }

    override fun onBidRequestFailed(
        error: BiddingError,
        connection: HttpURLConnection?,
        delayMs: Long
    ) {
        // Only failures with an HTTP connection get the header. When Vungle-Build-Rev is present,
        // " RequestID: " and its value are appended to the error message.
        if (connection != null) {
            val requestId = connection.getHeaderField("Vungle-Build-Rev")
            if (requestId != null)
                error.message += " RequestID: $requestId"
        }
        super.onBidRequestFailed(error, connection, delayMs)
    }
}
