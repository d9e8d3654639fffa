/*
 * Builds a JSON bid request by hand for one ad unit, posts it to the network's bidding endpoint,
 * and turns the parsed response into success or failure. bid() fills the request from device, app
 * and user fields inherited from BiddingUnit, picks the impression block by ad type, and records a
 * fresh auction id. After a response arrives, getAdMarkup hands the bid id on, and initAgent
 * creates the agent for the same type code. Winning takes two steps: sendWinNotice stores a
 * billing URL derived from the price, and fireWinBilling later sends it once on an IO thread.
 */
package com.cleversolutions.adapters.mytarget

import android.content.Context
import android.graphics.Point
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * tagId is sent as the impression tagid and also given to each agent; adSize is read only for
 * banners, where a null size fails the request.
 */
internal class MyTargetBiddingUnit(
    adType: Int, info: MediationInfo, private val tagId: Int,
    private val adSize: AdSize?, private val adapter: MyTargetAdapter
) : BiddingUnit(adType, info, true) {

    /**
     * Holds the billing URL between a win notice and fireWinBilling. Null means there is nothing
     * to send; it is cleared at the start of each bid and when fired, so one win is billed at most
     * once.
     */
    private var winBillingUrl: String? = null

    override fun bid(context: Context, testMode: Int, settings: AdsSettings, floor: String) {
        // A request without an IP is rejected before anything is built; the check tests ipV4 for
        // emptiness, not null.
        if (ipV4.isEmpty()) {
            onBidRequestFailed("Ip Address can not be null -- GDPR Consent opt-out may cause this")
            return
        }
        winBillingUrl = null
        // The same random id is used as request id, impression id and, for rewarded video,
        // companion ad id, and is also stored as auctionId.
        val reqId = UUID.randomUUID().toString()
        auctionId = reqId
        val appPackage: String = context.packageName
        val carrier: String = getNetworkOperatorName(context)
        val connectionType: Int = getNetworkConnectId(context)
        val size: Point = getScreenSizePxl(context)
        val user = userTargeting
            .put("id", advertId)
            .put("ext", JSONObject()
                .put("buyeruid", adapter.bidderToken))
        val language: String = Locale.getDefault().toString()
        // floor is inserted unquoted, as a JSON number literal, while tagId is written inside
        // quotes.
        val post = StringBuilder(2048)
            .append("""{"id":"""").append(reqId).append("\",")
            .append("\"imp\":[{")
            .append("\"id\":\"").append(reqId).append("\",")
            .append("\"bidfloor\":").append(floor).append(",")
            .append("\"bidfloorcur\":\"USD\",")
            .append("\"tagid\":\"").append(tagId).append("\",")
        when (type) {
            // Banner
            1 -> {
                // A banner with no size fails before anything is sent.
                val height = adSize?.height ?: run {
                    onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                    return
                }
                // The height maps down to the largest listed size that fits: for example, height
                // 100 is above 89 but not above 249, so 728x90 is requested; any height under 50
                // fails.
                if (height > 249) {
                    post.append("\"banner\": {\"h\":250,\"w\":300},")
                } else if (height > 89) {
                    post.append("\"banner\": {\"h\":90,\"w\":728},")
                } else if (height > 49) {
                    post.append("\"banner\": {\"h\":50,\"w\":320},")
                } else {
                    onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                    return
                }
            }
            // Interstitial
            2 -> {
                // An interstitial is sent as a banner impression flagged with instl 1 rather than
                // as a video impression.
                post.append("\"banner\": {\"pos\":7}, \"instl\":1,")
            }
            // Rewarded video
            4 -> {
                // Rewarded video asks for the full screen size in pixels from getScreenSizePxl,
                // plus one 240x400 companion that reuses the request id.
                post.append("\"video\":{")
                    .append("\"mimes\":[\"video/mp4\"],")
                    .append("\"minduration\":0,")
                    .append("\"maxduration\":60,")
                    .append("\"protocols\":[3,4],")
                    .append("\"w\":").append(size.x).append(",")
                    .append("\"h\":").append(size.y).append(",")
                    .append("\"skip\":0,")
                    .append("\"pos\":7,")
                    .append("\"companionad\":[{")
                    .append("\"id\":\"").append(reqId).append("\",")
                    .append("\"w\":240,")
                    .append("\"h\":400,")
                    .append("\"btype\":[4],")
                    .append("\"pos\":4")
                    .append("}]},")
            }
            else -> {
                // Any other type code fails here, so no request is sent.
                onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                return
            }
        }
        // Add end imp
        post.append("\"secure\":0").append("}],")
            // Add app
            .append("\"app\":{")
            .append("\"id\":\"").append(adapter.appID).append("\",")
            .append("\"name\":\"").append(appName).append("\",")
            .append("\"bundle\":\"").append(appPackage).append("\",")
            .append(appCategories)
            .append("\"storeurl\":\"https://play.google.com/store/apps/details?id=")
            .append(appPackage).append("\",")
            .append("\"ver\":\"").append(appVersion).append("\"")
            .append("},")
            // Add device
            .append("\"device\":{")
            .append("\"ua\":\"").append(deviceUserAgent).append("\",")
            .append("\"geo\":").append(deviceGEO).append(",")
            .append("\"lmt\":0,")
            .append("\"ip\":\"").append(ipV4).append("\",")
            .append("\"ifa\":\"").append(advertId).append("\",")
            .append("\"carrier\":\"").append(carrier).append("\",")
            .append("\"make\":\"").append(deviceMake).append("\",")
            .append("\"model\":\"").append(deviceModel).append("\",")
            .append("\"os\":\"Android\",")
            .append("\"osv\":\"").append(osVersion).append("\",")
            .append("\"w\":").append(size.x).append(",")
            .append("\"h\":").append(size.y).append(",")
            .append("\"language\":\"").append(language).append("\",")
            .append("\"devicetype\":").append(deviceType).append(",")
            .append("\"connectiontype\":").append(connectionType)
            .append("},")
            .append("\"user\":").append(user).append(",")
            .append("\"at\":2,")
            .append(blockedAdCategories)
            .append("\"ext\":{\"pid\": ").append(adapter.sspId).append("},")
            .append("\"cur\":[\"USD\"]").append(",")
            .append("\"tmax\":").append(2000).append(",")
            .append("\"test\":").append(testMode)
            .append("}")
        // Send POST request
        processPOSTRequest("https://ad.mail.ru/api/bid", post.toString())
    }

    /**
     * The markup passed on is the bid id, not ad content; it is null while bid is null.
     */
    override fun getAdMarkup(): String? {
        return bid?.id
    }

    override fun handlePOSTResponse(response: JSONObject) {
        // The base parsing runs first, and bid is checked only after it; a missing or empty id
        // becomes error 204 with the raw response attached.
        super.handlePOSTResponse(response)
        if (bid?.id.isNullOrEmpty()) {
            onBidRequestFailed(BiddingError(204, "Bid ID is empty", response), null, -1L)
        } else {
            onRequestSuccess()
        }
    }

    /**
     * The type codes match those accepted by bid(); any other code throws, just as bid() refuses
     * it.
     */
    override fun initAgent(): MediationAgent {
        return when (type) {
            1 -> MyTargetBannerAgent(tagId, this)
            2 -> MyTargetInterstitialAgent(tagId, this)
            4 -> MyTargetRewardedAgent(tagId, this)
            else -> throw NotImplementedError()
        }
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // The billing URL is computed from the price at win time but only stored; nothing is
        // requested until fireWinBilling is called.
        winBillingUrl = bid?.createBillingUrl(price)
        super.sendWinNotice(price, listener)
    }

    fun fireWinBilling() {
        // Reading and then clearing the field before posting means that a repeated call, or a call
        // with no prior win notice, sends nothing.
        val url = winBillingUrl ?: return
        winBillingUrl = null
        CASHandler.postIO(GetRequestTask(url, this))
    }

    /**
     * Wraps the billing GET so that it runs through CASHandler.postIO rather than on the caller's
     * thread.
     */
    private class GetRequestTask(
        private val url: String,
        private val unit: MyTargetBiddingUnit
    ) : Runnable {

        override fun run() {
            unit.processGETRequest(url, null)
        }
    }
}
