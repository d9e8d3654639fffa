/*
 * Hosts one banner ad at a time and drives its refresh cycle. Loads go through the mediation
 * host's requestBanner(this), and results come back through onBannerReady or onBannerEmpty. The
 * current ad then reports through onLoaded and onFailedToLoad. While the view is shown,
 * resumeRefresh attaches the ad and starts a repeating one-second tick that counts
 * impressionCountdown down and requests the next ad when it runs out. Visibility, window and
 * attach callbacks pause and resume this cycle. The size comes from an explicit value, the
 * manager's bannerSize or a default, and an orientation that size cannot serve leads to a delayed
 * resize and reload.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.adhost.AdWrapper
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.MediationListener
import com.cleversolutions.lastpagead.LastPageView

import java.lang.ref.WeakReference

open class BannerViewImpl : RelativeLayout, MediationListener {

    /**
     * A non-null value is what isAdReady reports; it is cleared before the old ad is destroyed, so
     * later calls never see a destroyed ad.
     */
    private var currentAd: AdWrapper? = null
    /**
     * True only while an ad is attached to this view and shown; tick counts down only while it is
     * set, and returns false otherwise, which ends the repeating job.
     */
    private var refreshActive = false
    /**
     * Repeating tick job, cancelled before every load request so the countdown cannot fire while a
     * new ad is pending.
     */
    private var refreshJob: CASJob? = null
    private var manager: MediationHost? = null
    private var loadCallback: LoadAdCallback? = null
    private var contentCallback: AdCallback? = null
    /**
     * Remaining ticks, one per second, before the next load; onBannerReady sets it from the
     * refresh interval.
     */
    private var impressionCountdown = -1
    /**
     * Holds the view only weakly, so the repeating job does not keep it alive; once the view is
     * collected the lambda returns false and the repetition stops.
     */
    private val tickCheck: () -> Boolean
    /**
     * Negative means the global CAS.settings.bannerRefreshInterval applies; see
     * getRefreshInterval.
     */
    private var refreshInterval = -1
    private var position = AdPosition.Center
    /**
     * Null means the size follows the manager's bannerSize through getSize.
     */
    private var size: AdSize? = null

    constructor(context: Context) : super(context) {
        tickCheck = createTickCallback()
        // Gravity is TOP|START only while untouched, so it is replaced with CENTER to match the
        // default Center position.
        if (gravity == Gravity.TOP or Gravity.START) gravity = Gravity.CENTER
        refreshInterval = -1
        position = AdPosition.Center
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        tickCheck = createTickCallback()
        if (gravity == Gravity.TOP or Gravity.START) gravity = Gravity.CENTER
        refreshInterval = -1
        position = AdPosition.Center
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CASBannerView, defStyle, 0
            )
            val bannerSize = a.getInt(R.styleable.CASBannerView_bannerSize, 0)
            val bannerPosition = a.getInt(R.styleable.CASBannerView_bannerPosition, -1)
            a.recycle()
            // The attribute value is used as an index into AdPosition.values(); a negative value
            // keeps Center.
            if (bannerPosition >= 0) setPosition(AdPosition.values()[bannerPosition])
            // Codes 1 to 5 choose a size; 0 or an unknown code leaves size null, so the manager's
            // size applies.
            if (bannerSize != 0) size = when (bannerSize) {
                1 -> AdSize.getSmartBanner(context)
                2 -> AdSize.BANNER
                // In the layout editor, a fixed BANNER stands in for the screen-based adaptive
                // size.
                3 -> if (isInEditMode) AdSize.BANNER else AdSize.getAdaptiveBannerInScreen(context)
                4 -> AdSize.LEADERBOARD
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }
        }
        setup(context)
    }

    constructor(context: Context, manager: MediationManager?) : super(context) {
        tickCheck = createTickCallback()
        if (gravity == Gravity.TOP or Gravity.START) gravity = Gravity.CENTER
        refreshInterval = -1
        position = AdPosition.Center
        // A manager that is not a MediationHost becomes null here, and getManager then falls back
        // to CAS.manager.
        this.manager = manager as? MediationHost
        setup(context)
    }

    private fun setup(context: Context) {
        // The editor preview only shows a placeholder and never starts refreshing or loading.
        if (isInEditMode) { // Set Preview image
            showPlaceholder(context, getSize())
            return
        }
        if (isShown) resumeRefresh()
        if (CAS.settings.loadingMode != 5) loadNextAd()
    }

    open fun getManager(): MediationManager? {
        if (manager == null) manager = CAS.manager as? MediationHost
        return manager
    }

    open fun setManager(value: MediationManager?) {
        // A new manager triggers a load only when no ad is held; an existing ad is kept.
        if (manager != value) {
            manager = value as? MediationHost
            if (!isAdReady() && CAS.settings.loadingMode != 5)
                loadNextAd()
        }
    }

    /**
     *  Same as [setContentCallback].
     */
    open fun setListener(value: AdCallback?) {
        setContentCallback(value)
    }

    open fun getListener(): AdCallback? = getContentCallback()

    open fun getContentCallback() = contentCallback

    open fun setContentCallback(value: AdCallback?) {
        // Also rebinds the ad already held, so it reports to the new callback; onBannerReady
        // copies the callback onto later ads.
        currentAd?.callback = value
        contentCallback = value
    }

    open fun setLoadCallback(value: LoadAdCallback?) {
        loadCallback = value
    }

    open fun getLoadCallback(): LoadAdCallback? = loadCallback

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Orientation changes matter only while an ad is actively displayed.
        if (newConfig == null || !refreshActive) return
        ErrorLogger.d("BannerView.onConfigurationChanged $id to ${newConfig.orientation}")
        if (visibility == View.VISIBLE) {
            handleOrientation(newConfig.orientation)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        ErrorLogger.d("BannerView.onWindowVisibilityChanged $visibility")
        super.onWindowVisibilityChanged(visibility)
        // Refresh resumes only when the window is visible and the view and all its ancestors are
        // shown.
        if (visibility == View.VISIBLE && isShown) resumeRefresh()
        else pauseRefresh()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val isShown = isShown
        ErrorLogger.d("BannerView.onVisibilityChanged $visibility isShown $isShown")
        if (isShown) resumeRefresh()
        else pauseRefresh()
    }

    override fun onAttachedToWindow() {
        ErrorLogger.d("BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        if (isShown) resumeRefresh()
    }

    override fun onDetachedFromWindow() {
        ErrorLogger.d("BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        pauseRefresh()
    }

    private fun createTickCallback(): () -> Boolean {
        val weakView = WeakReference(this)
        return { weakView.get()?.tick() ?: false }
    }

    @WorkerThread
    internal fun tick(): Boolean {
        // While the service is paused, the job keeps repeating but the countdown does not advance.
        if (AdsServiceLocator.isPaused) return true

        val manager = getManager()
        if (manager != null && !manager.isEnabled(AdType.Banner)) {
            refreshActive = false
            // A disabled placement drops the ad, and returning false ends the repeating job.
            destroyAdViewAndCallError(
                AdError(
                    1,
                    "Banner placement is disabled"
                )
            )
            return false
        }
        if (refreshActive) {
            // While the ad has its refresh paused, the countdown is frozen and the tick keeps
            // repeating.
            if (currentAd?.isRefreshPaused == true) return true
            // With an interval of 30 the countdown reaches 0 after 30 ticks and drops below 0 on
            // the 31st, about 31 seconds after the ad is shown. With an interval of 0 the first
            // tick ends the job and loads nothing, so the ad stays without refresh.
            if (--impressionCountdown < 0) {
                if (getRefreshInterval() > 0) {
                    currentAd?.log("The impression is complete")
                    loadNextAd()
                }
                return false
            }
            return true
        }
        return false
    }

    open fun getSize(): AdSize {
        // An explicit size takes priority, then the manager's shared bannerSize, then
        // AdSize.default.
        return size ?: getManager()?.bannerSize ?: AdSize.default
    }

    open fun getPosition() = position

    open fun setPosition(position: AdPosition) {
        // Undefined is ignored, leaving the position and gravity unchanged.
        if (position != AdPosition.Undefined) {
            this.position = position
            gravity = when (position) {
                AdPosition.TopLeft -> Gravity.TOP or Gravity.START
                AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdPosition.TopRight -> Gravity.TOP or Gravity.END
                AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                else -> Gravity.CENTER
            }
        }
    }

    open fun getRefreshInterval(): Int {
        return if (refreshInterval < 0) CAS.settings.bannerRefreshInterval
        else refreshInterval
    }

    /**
     *  Values below 6 are set to 0, which disables the refresh.
     */
    open fun setRefreshInterval(value: Int) {
        // For example, 5 becomes 0 and 6 stays 6; once set, the value is never negative, so the
        // global setting no longer applies to this view.
        refreshInterval = if (value < 6) 0 else value
    }

    open fun setSize(newSize: AdSize) {
        // Compares against the effective size, so pinning a size equal to the manager's current
        // one does not reload.
        val oldSize = getSize()
        size = newSize
        if (oldSize != newSize) destroyAndLoadOnSizeChanged()
    }

    open fun isAdReady() = currentAd != null

    private fun pauseRefresh() {
        // Only clears the flag and detaches the ad; the job ends itself on its next tick because
        // tick returns false when refreshActive is false.
        if (!refreshActive) return
        refreshActive = false
        currentAd?.pauseAndRemove(this)
    }

    private fun resumeRefresh() {
        val manager = getManager()
        if (manager != null && !manager.isEnabled(AdType.Banner)) {
            ErrorLogger.w("Show Banner Ad canceled. Banner placement is disabled.")
            return
        }
        // An orientation the size cannot serve defers everything to the delayed resize.
        if (handleOrientation(resources.configuration.orientation))
            return

        val ad = currentAd
        if (ad != null) {
            // If attaching fails, refreshActive stays false and no tick is started.
            if (ad.attachToContainer(this)) {
                refreshActive = true
                if (ad.canRefresh) {
                    // A job that is still active is reused, so repeated resumes never stack
                    // timers.
                    if (refreshJob == null || !refreshJob!!.isActive())
                        refreshJob = CASHandler.mainRepeating(1000, tickCheck)
                } else {
                    refreshJob?.cancel()
                    refreshJob = null
                }
            }
        } else if (CAS.settings.loadingMode != 5) {
            loadNextAd()
        }
    }

    private fun handleOrientation(orientation: Int): Boolean {
        // Returns true only when it has paused the ad and scheduled a resize, which tells
        // resumeRefresh to stop.
        if (getSize().isValidOrientation(orientation)) return false
        // While the service is paused, the mismatch is left alone.
        if (AdsServiceLocator.isPaused) return false
        ErrorLogger.d("BannerView.orientation changed to $orientation waiting 1 sec")

        // If currently showing banner ad with unsupported orientation then hide ad
        pauseRefresh()

        // Will resize this view after 1 sec if adaptive or setSize by user.
        // If auto the manager set new size to bannerSize.
        val weakSelf = WeakReference(this)
        // The weak reference lets the delayed task skip the resize if the view has been collected
        // within the second.
        CASHandler.main(1000) {
            weakSelf.get()?.resizeToScreen()
        }
        return true
    }

    @MainThread
    internal fun resizeToScreen() {
        val newSize = AdSize.getAdaptiveBannerInScreen(context)

        // A size the user set is replaced through setSize, which reloads only if the size differs.
        // Otherwise the manager's shared bannerSize changes, which getSize returns for every view
        // without its own size.
        if (size != null) {
            setSize(newSize)
        } else {
            val manager = getManager()
            if (manager != null && manager.bannerSize != newSize) {
                manager.bannerSize = newSize
                destroyAndLoadOnSizeChanged()
            }
        }
        if (isShown) resumeRefresh()
    }

    private fun showPlaceholder(context: Context, size: AdSize) {
        val testView = TextView(context)
        testView.setBackgroundColor(Color.rgb(0, 196, 147))
        testView.setTextColor(Color.BLACK)
        testView.text = "CAS Banner View"
        testView.gravity = Gravity.CENTER
        val adaptive = size.isAdaptive
        // An adaptive size fills the full screen width; a fixed size uses its own pixel width.
        val screenWidth = if (adaptive) context.resources.displayMetrics.widthPixels
        else size.widthPixels(context)
        addView(testView, screenWidth, size.heightPixels(context))
    }

    @WorkerThread
    internal fun destroyAdViewAndCallError(error: AdError) {
        // With no current ad nothing happens and the error callback is not called; the field is
        // cleared at once on the calling thread, while view removal and the callback run on the
        // main thread.
        currentAd?.let { oldAd ->
            currentAd = null
            CASHandler.main {
                oldAd.pauseAndRemove(this)
                oldAd.destroy()
                getLoadCallback()?.onAdFailedToLoad(error)
            }
        }
    }

    internal fun destroyAndLoadOnSizeChanged() {
        // Uses error code 101 for the dropped ad and then requests one in the new size.
        destroyAdViewAndCallError(AdError(101, "Size changed"))
        if (CAS.settings.loadingMode != 5) loadNextAd()
    }

    open fun destroy() {
        visibility = View.GONE
        // Unlike destroyAdViewAndCallError, this destroys synchronously and reports no error.
        currentAd?.let {
            currentAd = null
            it.destroy()
        }
    }

    open fun loadNextAd() {
        val manager = getManager() as? MediationHost
        if (manager != null) {
            // Stops the countdown so the old ad cannot trigger a second load while this request is
            // pending.
            refreshJob?.cancel()
            refreshJob = null
            manager.requestBanner(this)
        } else {
            ErrorLogger.e("Load ad ignored because CAS are not initialized yet")
            // Without a manager, the failure goes to the load callback on the main thread.
            onBannerEmpty(AdError(1, "CAS are not initialized yet"))
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        // When the current ad reloads with 1 to 9 ticks left, it gets a full interval again; for
        // example, 4 becomes 30 with an interval of 30.
        if (impressionCountdown in 1..9) {
            impressionCountdown = getRefreshInterval()
            agent.log("The ad refresh interval has been reset")
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        agent.log("The ad ended during visible")
        // Detaching the listener keeps the ended ad from reporting again before a replacement is
        // loaded.
        agent.setLoadListener(null)
        destroyAdViewAndCallError(AdError(3, "The ad has ended, the next ad is loading."))
        loadNextAd()
    }

    @WorkerThread
    internal fun onBannerEmpty(error: AdError) {
        getLoadCallback()?.let { listener ->
            CASHandler.main {
                listener.onAdFailedToLoad(error)
            }
        }
    }

    @MainThread
    internal fun onBannerReady(ad: AdWrapper) {
        val oldAd = currentAd
        if (oldAd != null) {
            // Keep the current ad rather than replacing it with a LastPage ad
            if (ad.agent.view is LastPageView && oldAd.agent.view !is LastPageView) {
                if (isShown) resumeRefresh()
                return
            }
            oldAd.pauseAndRemove(this)
            oldAd.destroy()
        }
        currentAd = ad
        ad.callback = getContentCallback()
        ad.setLoadListener(this)
        var interval = getRefreshInterval()
        // If the ad goes into impression soon before the timer expires
        if (interval > 5 && ad.isOverpriced) interval -= 5
        impressionCountdown = interval
        if (isShown) resumeRefresh()
        // An exception thrown by the app's callback is logged, so it does not disturb the ad
        // already installed.
        try {
            getLoadCallback()?.onAdLoaded()
        } catch (t: Throwable) {
            ErrorLogger.e("Catch On Banner ready:" + t.javaClass.name, t)
        }
    }
}
