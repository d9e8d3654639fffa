package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.mediation.MediationHost

/**
 * Return-to-app ads: while enabled, an interstitial is shown each time the app comes back from
 * background, unless the next one was skipped or a full-screen ad is on screen.
 */
internal object AdFrequency {

    /**
     * One instance for the process; enable from another host takes over from the previous one.
     */
    val appReturnAds = AppReturnAds()

    /**
     * A rewarded ad just closed: the app return that may follow it shows no interstitial.
     */
    fun onNonInterstitialClosed() {
        appReturnAds.skipNext()
    }

    class AppReturnAds {
        private var host: MediationHost? = null
        private var callback: AdCallback? = null
        private var skip = false

        fun enable(host: MediationHost, callback: AdCallback) {
            this.host = host
            this.callback = callback
        }

        fun disable(host: MediationHost) {
            // Only the host that enabled it can disable it, so an older host's teardown keeps a
            // newer host's setting.
            if (this.host == host) {
                this.host = null
                callback = null
            }
        }

        fun skipNext() {
            skip = true
        }

        fun onAppReturned(activity: Activity) {
            val host = host ?: return
            // A skip covers one return only and is cleared even with a full-screen ad visible;
            // while disabled, a skip waits for the first return after enable.
            if (skip) skip = false
            else if (!host.isFullscreenAdVisible) host.showInterstitial(activity, callback)
        }
    }
}
