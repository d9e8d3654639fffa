/*
 * Initializes the FairBid SDK and creates bidding units for banner, interstitial and rewarded
 * formats. prepareSettings supplies the app ID when none is set. initMain rejects an empty app ID
 * and applies privacy choices. If the SDK has already started, it reports success at once;
 * otherwise it posts run to the main thread through CASHandler. run starts the SDK with automatic
 * requests disabled, passes targeting data and reports the outcome through onInitialized.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.fyber.FairBid
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import java.util.Calendar

internal class FairBidAdapter : MediationAdapter("FairBid"), Runnable, CachedAd {

    override fun getVerifyError(): String {
        if (appID.isEmpty()) return "App Id is empty"
        return ""
    }

    override fun getVersionAndVerify(): String {
        return getConstValue("com.fyber.FairBid", "SDK_VERSION")
    }

    override fun getRequiredVersion(): String = "3.19.0"

    /**
     * Only fills an empty appID, and only with a positive value read from appId; a zero result
     * leaves it empty, so initMain then fails.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) {
            val id = info.getInt("appId", 120554, 0)
            if (id > 0) appID = id.toString()
        }
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        val activity = contextService.activity
        // Metadata overrides the adapter settings: for this key, any value other than "0" allows
        // data processing. Without it, ccpaStatus 0 changes nothing, 2 disallows and any other
        // value allows.
        val facebookCcpaStatus = getMetaData("FB_ccpa")
        if (facebookCcpaStatus != null) {
            setFacebookDataProcessing(facebookCcpaStatus != "0")
        } else {
            val ccpaStatus = settings.ccpaStatus
            if (ccpaStatus != 0)
                setFacebookDataProcessing(ccpaStatus != 2)
        }
        // Same precedence for the US privacy string: metadata other than "0", or a ccpaStatus that
        // is neither 0 nor 2, selects the first string; otherwise the second is set, and
        // ccpaStatus 0 without metadata sets nothing.
        val fairBidCcpaStatus = getMetaData("F_ccpa")
        if (fairBidCcpaStatus == null) {
            val ccpaStatus = settings.ccpaStatus
            if (ccpaStatus != 0)
                UserInfo.setIabUsPrivacyString(
                        if (ccpaStatus != 2) "1NYN" else "1NNN", activity)
        } else UserInfo.setIabUsPrivacyString(if (fairBidCcpaStatus != "0") "1NYN" else "1NNN", activity)
        // Consent is granted only for metadata exactly "1" or a userConsent of 1; userConsent 0
        // without metadata leaves consent unset.
        val fairBidGdprStatus = getMetaData("F_gdpr")
        if (fairBidGdprStatus == null) {
            val gdprStatus = settings.userConsent
            if (gdprStatus != 0)
                UserInfo.setGdprConsent(gdprStatus == 1, activity)
        } else UserInfo.setGdprConsent(fairBidGdprStatus == "1", activity)
        if (FairBid.hasStarted()) onInitialized(true, "")
        else CASHandler.main(this)
    }

    /**
     * Looks up setDataProcessingOptions by reflection, so a missing class or method is swallowed
     * and nothing changes. Allowing passes the single option "LDU" with two zero ints; disallowing
     * passes an empty array.
     */
    private fun setFacebookDataProcessing(isAllow: Boolean) {
        try {
            val method = Class.forName("com.facebook.ads.internal.settings.AdInternalSettings")
                    .getMethod("setDataProcessingOptions", Array<String>::class.java,
                            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            if (isAllow)
                method.invoke(null, arrayOf("LDU"), 0, 0)
            else method.invoke(null, arrayOf<String>(), 0, 0)
        } catch (ignored: Throwable) {
        }
    }

    override fun run() {
        try {
            val configurator = FairBid.configureForAppId(appID)
                    .disableAutoRequesting()
            if (settings.debugMode) configurator.enableLogs()
            configurator.start(contextService.activity)
            // Targeting errors only produce a warning, so initialization still reports success.
            try {
                val info = CAS.getTargetingOptions()
                // Gender 1 maps to male and 2 to female; any other value sets nothing.
                when (info.gender) {
                    1 -> UserInfo.setGender(Gender.MALE)
                    2 -> UserInfo.setGender(Gender.FEMALE)
                }
                info.location?.let { UserInfo.setLocation(it) }
                if (info.age > 0) {
                    // The birth date is today moved back by age years, with month and day-of-month
                    // cleared; for example, age 30 gives a date thirty years back.
                    val birth = Calendar.getInstance()
                    birth.add(Calendar.YEAR, -info.age)
                    birth.clear(Calendar.MONTH)
                    birth.clear(Calendar.DAY_OF_MONTH)
                    UserInfo.setBirthDate(birth.time)
                }
            } catch (e: Throwable) {
                warning("Set User info failed: $e")
            }
            onInitialized(true, "")
        } catch (t: Throwable) {
            // Any failure while configuring or starting the SDK reports initialization as failed,
            // with the exception text.
            onInitialized(false, t.toString())
        }
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        Logger.setDebugLogging(enabled)
        if (enabled) Logger.enableAutomationLogging()
        else Logger.disableAutomationLogging()
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) = FairBid.Settings.setMuted(muted)

    /**
     * Returns null for a medium rectangle banner, for an unknown format code (which yields
     * placement 0) and for any placement read as 0.
     */
    override fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Format codes: 1 - banner, 2 - interstitial, 4 - rewarded
        val placementId: Int = when (format) {
            1 -> {
                if (size == AdSize.MEDIUM_RECTANGLE) {
                    warning("Not supported Medium Rectangle")
                    return null
                }
                info.getInt("banner_Id", 349779, 0)
            }
            2 -> info.getInt("inter_Id", 349780, 0)
            4 -> info.getInt("reward_Id", 349783, 0)
            else -> 0
        }
        if (placementId == 0) return null
        return FairBidBiddingUnit(format, info, placementId)
    }

    /**
     * Always reports that no ad is available.
     */
    override fun isAvailable(): Boolean = false

    override fun show(request: MediationRequest?): AdDisplay {
        throw NotImplementedError()
    }
}
