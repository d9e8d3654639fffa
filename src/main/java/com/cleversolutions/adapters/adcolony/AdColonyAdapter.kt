/*
 * Sets up the AdColony SDK for the mediation layer and creates its banner, interstitial, rewarded
 * and bidding units. prepareSettings fills the app ID, the SSP and publisher IDs and the zone set,
 * either from fixed demo values or from the read settings. It must run before initMain, because
 * initMain passes only the zones already collected to AdColony.configure. initMain builds the SDK
 * options from metadata and privacy settings, then collects bidding signals, and reports
 * initialization only after that collection ends.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonySignalsListener
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

class AdColonyAdapter : MediationAdapter("AdColony"), AdColonyRewardListener {

    /**
     * A set, so a zone listed under both banner_Id and banner_rtb is configured once.
     */
    private val zoneIds = HashSet<String>()
    var publisherId = "YOUR_PUBLISHER_ID"
        private set
    /**
     * Starts empty and is filled when signal collection succeeds in initMain.
     */
    var signals = ""

    var sspId = "YOUR_SSP_ID"
        private set

    override fun getVerifyError(): String {
        if (appID.isEmpty()) return "App Id is empty"
        if (zoneIds.isEmpty()) return "Have no zones"
        return ""
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdColonyBannerAgent(info.getString("banner_Id", "vz785bc8d42d9c43fdaf", null), null)
    }

    /**
     * Returns null in these cases: demo mode, a type other than 4, 2 or 1, an empty zone under the
     * matching rtb key, or an empty SSP ID or app ID. The last two cases also log a warning.
     */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (info.isDemo) return null
        val zone = when (type) {
            4 -> info.getString("reward_rtb", "vz1fd5a8b2bf6841a0a4b826", "")
            2 -> info.getString("inter_rtb", "vz06e8c32a037749699e7050", "")
            1 -> info.getString("banner_rtb", "vz785bc8d42d9c43fdaf", "")
            else -> return null
        }
        if (zone.isEmpty()) return null
        if (sspId.isEmpty()) {
            warning("Bidding: SSP ID is not configured properly")
            return null
        }
        if (appID.isEmpty()) {
            warning("Bidding: AppId is not configured properly")
            return null
        }
        return AdColonyBiddingUnit(type, info, zone, this, size)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdColonyInterstitialAgent(info.getString("inter_Id", "vz06e8c32a037749699e7050", null), false, null)
    }

    override fun initMain() {
        val context = this.contextService.application
        val appOptions = AdColonyAppOptions()
        appOptions.setTestModeEnabled(isDemoAdMode)
        appOptions.setKeepScreenOn(true)
        // AC_MW enables multi-window only when it is exactly "1"; a missing key leaves the option
        // unset.
        getMetaData("AC_MW")?.let { appOptions.setMultiWindowEnabled(it == "1") }
        getMetaData("AC_store")?.let { appOptions.setOriginStore(it) }
        if (userID.isNotEmpty()) appOptions.setUserID(userID)
        val gdpr = getMetaData("AC_gdpr")
        // AC_gdpr metadata, when present, overrides the consent setting and is sent unchanged.
        // Otherwise consent 1 sends "1" and any other non-zero value sends "0".
        if (gdpr == null) {
            // 0 means the consent is not set
            val userConsent = settings.userConsent
            if (userConsent != 0) {
                appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
                appOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, if (userConsent == 1) "1" else "0")
            }
        } else {
            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
            appOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, gdpr)
        }
        val ccpa = getMetaData("AC_ccpa")
        if (ccpa == null) {
            // Example: ccpaStatus 2 sends "1", ccpaStatus 1 sends "0", and 0 leaves CCPA unset.
            val ccpaStatus = settings.ccpaStatus
            if (ccpaStatus != 0) {
                appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, true)
                appOptions.setPrivacyConsentString(AdColonyAppOptions.CCPA, if (ccpaStatus == 2) "1" else "0")
            }
        } else {
            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, true)
            // Metadata "1" (opted out, as in every adapter's _ccpa key) is sent as AdColony's
            // opted-out "0", and any other value as "1".
            appOptions.setPrivacyConsentString(AdColonyAppOptions.CCPA, if (ccpa == "1") "0" else "1")
        }

        // 0 leaves COPPA untouched; 1 marks it required and any other value marks it not required.
        if (settings.taggedAudience != 0) {
            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, settings.taggedAudience == 1)
        }

        // A false result here or a failed signal collection both end initialization as failed.
        if (AdColony.configure(context, appOptions, appID, *zoneIds.toTypedArray())) {
            AdColony.collectSignals(object : AdColonySignalsListener() {
                override fun onSuccess(token: String?) {
                    // Tabs and line breaks are stripped, so a token with a newline between ab and
                    // cd becomes abcd. A null token leaves signals unchanged but still completes
                    // initialization.
                    token?.let { signals = it.replace(Regex("[\\t\\n\\r]+"), "") }
                    onInitializeDelayed()
                }

                override fun onFailure() {
                    onInitialized(false, "Internal Error on Configuration")
                }
            })
        } else onInitialized(false, "Internal Error on Configuration")
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdColonyInterstitialAgent(info.getString("reward_Id", "vz1fd5a8b2bf6841a0a4b826", null), true, null)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Demo mode returns early, so sspId and publisherId keep their defaults.
        if (info.isDemo) {
            setAppID("app185a7e71e1714831a49ec7")
            zoneIds.add("vz785bc8d42d9c43fdaf")
            zoneIds.add("vz06e8c32a037749699e7050")
            zoneIds.add("vz1fd5a8b2bf6841a0a4b826")
            return
        }
        val settings = info.readSettings()
        // optString falls back to the current value when the key is missing.
        setAppID(settings.optString("appId", appID))
        sspId = settings.optString("sspId", sspId)
        publisherId = settings.optString("publisherId", publisherId)
        addZone(settings, "banner_Id")
        addZone(settings, "inter_Id")
        addZone(settings, "reward_Id")

        // The rtb zones are added too, so configure also covers the zones that initBidding uses.
        addZone(settings, "banner_rtb")
        addZone(settings, "inter_rtb")
        addZone(settings, "reward_rtb")
    }

    private fun addZone(settings: JSONObject, key: String) {
        val zoneId = settings.optString(key, "")
        if (zoneId.isNotEmpty()) zoneIds.add(zoneId)
    }

    override fun getRequiredVersion() = ""

    override fun getVersionAndVerify() = "4.6.4"

    override fun onReward(reward: AdColonyReward) {
    }

}
