/*
 * Tests BannerWrapper, which reports to a CASCallback through AdCallbackWrapper. A shown banner
 * must reach onOpening with its network's index in AdNetwork.values() and a cpm derived from the
 * network's payout. Calling loadNextAd before the banner view exists must still add exactly one
 * CASBannerView to the content frame.
 */
package com.cleversolutions.ads.unity

import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.initTestManager
import com.cleversolutions.runUntil
import com.cleversolutions.startActivity
import com.fyber.FairBid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerWrapperTest {
    /**
     * Keeps only the network index and cpm from onOpening; -1 means it has not fired yet.
     */
    class Opening : CASCallback {
        var net = -1
        var cpm = 0.0
        override fun onOpening(net: Int, cpm: Double, accuracy: Int) { this.net = net; this.cpm = cpm }
        override fun onShowFailed(message: String) {}
        override fun onClicked() {}
        override fun onComplete() {}
        override fun onClosed() {}
    }

    @Test
    fun shownBannerReachesOnOpeningWithNetworkIndexAndCpm() {
        // A net payout of 0.0025 must reach onOpening as cpm 2.5, that is, 0.0025 times 1000.
        FairBid.netPayout = 0.0025
        val activity = startActivity()
        val wrapper = BannerWrapper(initTestManager(activity), activity)
        val callback = Opening()
        wrapper.listener = AdCallbackWrapper(callback)
        shadowOf(Looper.getMainLooper()).idle()
        // showRunnable is posted through runOnUiThread so it runs on the main thread.
        activity.runOnUiThread(wrapper.showRunnable)
        // Waits until net holds a real index instead of the initial -1.
        runUntil { callback.net in AdNetwork.values().indices }
        assertEquals(AdNetwork.values().indexOf("FairBid"), callback.net)
        assertEquals(2.5, callback.cpm, 1e-9)
    }

    @Test
    fun loadAgainBeforeTheViewExistsAddsOneBanner() {
        val activity = startActivity()
        BannerWrapper(initTestManager(activity), activity).loadNextAd()
        shadowOf(Looper.getMainLooper()).idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertEquals(1, (0 until content.childCount).count { content.getChildAt(it) is CASBannerView })
    }
}
