package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdView
import com.cleversolutions.adapters.WaterfallJobs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyTest : WaterfallJobs("AdColony", AdColonyAdView::class.java, { AdColony.failNextLoad = true })
