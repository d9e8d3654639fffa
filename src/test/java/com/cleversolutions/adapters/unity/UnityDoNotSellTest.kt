/*
 * Sets do-not-sell in the global CAS settings and then loads an interstitial through a manager
 * with Unity alone. It expects Unity's MetaData to hold privacy.consent false.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.adapters.aloneManager
import com.cleversolutions.adapters.load
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.startActivity
import com.unity3d.ads.metadata.MetaData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Its own class: Unity takes the privacy settings once a process, when its SDK initializes. */
@RunWith(RobolectricTestRunner::class)
class UnityDoNotSellTest {
    @Test
    fun optedOutSaleGivesNoPrivacyConsent() {
        val activity = startActivity()
        // Must be set before the load, because the load is what brings Unity up and makes it read
        // the setting.
        CAS.settings.setDoNotSell(true)
        aloneManager(activity, "Unity").load(AdType.Interstitial)
        assertEquals(false, MetaData(activity).get("privacy.consent"))
    }
}
