/*
 * Banner agent whose view is a single LastPageView built at construction; taps on it report a
 * click.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.adtype.BannerDisplay
import com.cleversolutions.internal.mediation.MediationInfoData

/**
 * Banner of the last-page content, shown in an empty banner view until a network's banner loads.
 */
internal class LastPageBannerAgent(
    context: Context, content: LastPageAdContent, display: BannerDisplay, size: AdSize
) : MediationBannerAgent() {

    /**
     * Created before the init block runs, since Kotlin initializes properties and init blocks in
     * declaration order.
     */
    private val lastPageView = LastPageView(context, content) { onAdClicked() }

    init {
        initManager(display.adType, display, 0.0, MediationInfoData("LastPage"))
        // The view gets its layout params only once, here; nothing in this class reapplies them
        // later.
        setSize(size)
        lastPageView.layoutParams = createLayoutParams()
    }

    override fun getView() = lastPageView

    override fun getVersionInfo() = ""
}
