/*
 * Runs the AloneJobs suite for Yandex, with one id per banner, interstitial and rewarded format,
 * and failed loads forced through a MobileAds flag.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.adapters.AloneJobs
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.MobileAds

class YandexTest : AloneJobs("Yandex", BannerAdView::class.java, """{"banner_id":"R-1","inter_id":"R-2","reward_id":"R-3"}""") {
    override fun failNextLoad() { MobileAds.failNextLoad = true }
}
