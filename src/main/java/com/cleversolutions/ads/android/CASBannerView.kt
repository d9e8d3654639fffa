package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.BannerViewImpl

/**
 * Banner ad view: loads banners of its size from the manager and refreshes them while shown.
 */
open class CASBannerView : BannerViewImpl {
    constructor(context: Context, manager: MediationManager?) : super(context, manager)

    /**
     * The position is set after the base constructor has bound the manager.
     */
    constructor(context: Context, manager: MediationManager?, position: AdPosition) : super(context, manager) {
        setPosition(position)
    }

    /**
     * JvmOverloads gives layout inflation its (Context, AttributeSet) constructor.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : super(context, attrs, defStyle)
}
