package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.adapters.WaterfallJobs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinTest : WaterfallJobs("AppLovin", AppLovinAdView::class.java, { AppLovinSdk.failNextLoad = true })
