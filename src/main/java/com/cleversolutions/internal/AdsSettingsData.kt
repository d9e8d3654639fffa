package com.cleversolutions.internal

import androidx.annotation.Keep
import com.cleversolutions.internal.mediation.MediationInfoData

/**
 * Mediation settings of one manager id as the settings server sends them (field names are the
 * JSON keys). banner, interstitial and rewarded list indexes into providers in waterfall order;
 * bEcpm, iEcpm and rEcpm hold an eCPM per provider index.
 */
@Keep
internal class AdsSettingsData {
    /** Local flag, not sent: true once these settings were applied. */
    @Transient
    var actual = false
    /**
     * Keys absent from the JSON keep these defaults, since Gson builds the object through its
     * no-arg constructor.
     */
    var privacy: String? = null
    var cancelNetLvl = 0
    var banner_refresh = 0
    var inter_delay = -1
    /**
     * An entry is null where the JSON array holds null.
     */
    var providers: Array<MediationInfoData?> = emptyArray()
    var sdkVersion = 0
    /**
     * Demo data makes the three lists share one array, so never change one in place.
     */
    var banner = IntArray(0)
    var interstitial = IntArray(0)
    var rewarded = IntArray(0)
    var collectLvl = 0
    var waterfallName: String? = null
    var bEcpm = FloatArray(0)
    var iEcpm = FloatArray(0)
    var rEcpm = FloatArray(0)
    var admob_app_id: String? = null
    var applovin_app_id: String? = null
    var ironsource_app_id: String? = null
    var userIP: String? = null
    var appName: String? = null
    var appCategories: String? = null
    var blockedAdCategories: String? = null
}
