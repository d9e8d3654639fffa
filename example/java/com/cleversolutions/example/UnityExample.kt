/*
 * Drives the bridge layer the way a game-engine plugin would, using a JSON config string and
 * integer ad type indexes. Printer objects record shown and closed flags, and the test loop polls
 * them. The order matters. The bridge is created and left to run for a fixed time so ads can load.
 * Then the interstitial is shown and awaited until it closes, and only after that is the banner
 * shown.
 */
package com.cleversolutions.example

import android.os.SystemClock
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.platforms.CASBridge
import com.cleversolutions.ads.platforms.CASBridgeStatusListener
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Unity's part: the game's Activity builds the bridge from JSON, listens to the networks' status,
 * then shows an interstitial (ad type index 1) and the banner (index 0), printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    /**
     * Records the two events the test waits on and prints every callback under its label.
     */
    private class Printer(val ad: String) : AdCallback {
        var closed = false
        var shown = false
        /**
         * Here this.ad is the label, while the bare ad is the parameter: the status handler of the
         * network that showed.
         */
        override fun onShown(ad: AdStatusHandler) { shown = true; println("${this.ad}: shown by ${ad.network}, cpm ${ad.cpm}") }
        override fun onShowFailed(message: String) { println("$ad: show failed: $message") }
        override fun onClicked() { println("$ad: clicked") }
        override fun onComplete() { println("$ad: complete") }
        override fun onClosed() { closed = true; println("$ad: closed") }
    }

    @Test
    fun playUnitysPart() {
        val bridge = CASBridge(startActivity(), """{"appID":"demo","adTypes":7,"pluginName":"Unity","pluginVersion":"2.5.3","demoMode":1}""")
        bridge.addStatusChangedListener(object : CASBridgeStatusListener {
            override fun onAdStatusChanged(data: String) = println("status: $data")
        })
        val start = SystemClock.uptimeMillis()
        // Keeps running until five seconds of uptime have passed since start.
        runUntil { SystemClock.uptimeMillis() - start >= 5000 } // the game runs for 5 s
        // isAdReady and getMediationOrder take the same index 1 that show uses.
        println("interstitial ready: ${bridge.isAdReady(1)}; order ${bridge.getMediationOrder(1)}")
        val interstitial = Printer("interstitial")
        bridge.show(1, interstitial)
        // The banner is shown only after the interstitial has reported closed.
        runUntil { interstitial.closed }
        println("last interstitial network: ${bridge.getLastActiveMediation(1)}")
        val banner = Printer("banner")
        bridge.show(0, banner)
        runUntil { banner.shown }
        println("banner ${bridge.bannerWidth}x${bridge.bannerHeight} at position ${bridge.bannerPositionId}")
    }
}
