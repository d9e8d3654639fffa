/*
 * Follows CASBannerView through the loading, showing, clicking and refreshing of last-page ads.
 * The test manager gets every network name under blockNets and the shared last-page content, and
 * banners here must show a LastPageView. onScreen sets the shared Events as both load and content
 * callback, puts the view on screen, waits for the shown line and then syncs the worker twice. The
 * tests cover a banner built in code, one built from layout attributes, and a size change.
 */
package com.cleversolutions.internal

import android.os.Looper
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R
import com.cleversolutions.idleUntil
import com.cleversolutions.initTestManager
import com.cleversolutions.lastpagead.LastPageView
import com.cleversolutions.startActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerFlowTest {
    private val activity = startActivity()
    private val manager = initTestManager(activity, allNetworks).also { it.lastPageAdContent = content }
    private val events = Events()

    private fun CASBannerView.onScreen() = apply {
        setLoadCallback(events)
        setContentCallback(events)
        activity.setContentView(this)
        events.waitFor("shown LastPage")
        // A second pass also runs worker tasks that the first pass's tasks posted.
        syncWorker()
        syncWorker()
    }

    @After
    fun resetSettings() {
        // bannerRefreshInterval is global, so it is put back to 30 after each test.
        CAS.settings.bannerRefreshInterval = 30
    }

    @Test
    fun bannerFromCodeShowsLastPageOpensLinkAndRefreshes() {
        // A 6-second refresh: at 4 seconds the same view must still be shown, and by 8 seconds it
        // must be replaced.
        CAS.settings.bannerRefreshInterval = 6
        val banner = CASBannerView(activity, manager).onScreen()
        val shown = banner.getChildAt(0) as LastPageView
        assertEquals("loaded", events.list.first())
        shown.performClick()
        events.waitFor("clicked")
        assertEquals(content.destinationURL, shadowOf(activity).nextStartedActivity.dataString)
        // 4 seconds is short of the 6-second refresh, so the view must be unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        syncWorker()
        assertSame(shown, banner.getChildAt(0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // 8 seconds have passed in total, so the refresh is due and the new child must be another
        // LastPageView.
        idleUntil { banner.getChildAt(0) !== shown }
        assertEquals(LastPageView::class.java, banner.getChildAt(0).javaClass)
    }

    @Test
    fun bannerFromLayoutTakesSizeAndPositionAttributes() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, "mediumRectangle")
            .addAttribute(R.attr.bannerPosition, "bottomCenter").build()
        val banner = CASBannerView(activity, attrs).onScreen()
        assertEquals(AdSize.MEDIUM_RECTANGLE, banner.getSize())
        assertEquals(AdPosition.BottomCenter, banner.getPosition())
        // The ad view's height must equal the medium rectangle's height in pixels for this
        // activity.
        assertEquals(AdSize.MEDIUM_RECTANGLE.heightPixels(activity), banner.getChildAt(0).layoutParams.height)
    }

    @Test
    fun setSizeDropsTheAdAndLoadsOneOfTheNewSize() {
        val banner = CASBannerView(activity, manager).onScreen()
        banner.setSize(AdSize.LEADERBOARD)
        // The size change fails the current ad with 101 "Size changed", and a new ad of
        // leaderboard height must follow.
        events.waitFor("failed 101 Size changed")
        idleUntil { banner.getChildAt(0)?.layoutParams?.height == AdSize.LEADERBOARD.heightPixels(activity) }
    }
}
