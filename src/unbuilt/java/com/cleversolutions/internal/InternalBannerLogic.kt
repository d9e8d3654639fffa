/*
 * An abstract RelativeLayout asks a MediationManager to show a Banner ad inside itself and
 * forwards every AdCallback event to an optional listener. It starts and stops that request as the
 * view is attached, detached, shown or hidden. An atomic showing flag keeps those lifecycle hooks
 * from issuing duplicate show or hide calls. When the orientation changes, a banner size that no
 * longer fits is hidden, and adaptive sizing can recompute the size and show the banner again.
 * Gravity set on the layout is also copied onto the ad's child views when the size is adaptive.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CASHandler
import java.util.concurrent.atomic.AtomicBoolean

abstract class InternalBannerLogic : RelativeLayout, AdCallback {

	private var managerValue: MediationManager? = null

	/**
	 * When no manager has been set, the getter falls back to CAS.manager and caches it. Setting
	 * null clears the cache, so the next read looks up CAS.manager again.
	 */
	open var manager: MediationManager?
		get() {
			var instance = managerValue
			if (instance == null) {
				instance = CAS.manager
				managerValue = instance
			}
			return instance
		}
		set(value) {
			managerValue = value
		}

	open var listener: AdCallback? = null
	/**
	 * The value is stored at once, but gravity is applied later on the main thread. Any position
	 * without a case, such as Center, maps to Gravity.CENTER.
	 */
	open var position: AdPosition = AdPosition.TopLeft
		set(value) {
			field = value
			CASHandler.main {
				gravity = when (field) {
					AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
					AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
					AdPosition.TopLeft -> Gravity.TOP or Gravity.START
					AdPosition.TopRight -> Gravity.TOP or Gravity.END
					AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
					AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
					else -> Gravity.CENTER
				}
			}
		}

	/**
	 * True from the request to the manager until hide, onClosed or an orientation reset, so
	 * repeated show calls are ignored meanwhile.
	 */
	private val showing = AtomicBoolean(false)
	open var isRefreshAdaptiveSizeWhenChangingOrientation: Boolean = true

	/**
	 * No size is passed, so the manager keeps whatever banner size it already has.
	 */
	constructor(context: Context) : super(context) {
		configure(context, null, AdPosition.Center, null)
	}

	constructor(context: Context, manager: MediationManager?, position: AdPosition)
			: super(context) {
		configure(context, manager, position, null)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		applyAttributes(context, attrs, 0)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
			: super(context, attrs, defStyleAttr) {
		applyAttributes(context, attrs, defStyleAttr)
	}

	private fun applyAttributes(context: Context, attrs: AttributeSet?, defStyle: Int) {
		var adPosition: AdPosition = AdPosition.Center
		var adSize: AdSize = AdSize.getDefault()
		val array: TypedArray? = attrs?.let {
			context.obtainStyledAttributes(it, R.styleable.CASBannerView, defStyle, 0)
		}
		if (array != null) {
			val typeSize =
				array.getInt(R.styleable.CASBannerView_bannerSize, 0)
			if (typeSize != 0)
				// Attribute value 0 keeps AdSize.getDefault(). Value 3 uses a fixed BANNER in the
				// layout editor and otherwise an adaptive size measured from this container.
				adSize = when (typeSize) {
					1 -> AdSize.getSmartBanner(context)
					2 -> AdSize.BANNER
					3 -> if (isInEditMode) AdSize.BANNER
					else AdSize.getAdaptiveBannerInContainer(this)
					4 -> AdSize.LEADERBOARD
					5 -> AdSize.MEDIUM_RECTANGLE
					else -> AdSize.getDefault()
				}
			val defaultPosIndex = AdPosition.Center.ordinal
			val positionIndex = array.getInt(
				R.styleable.CASBannerView_bannerPosition, defaultPosIndex
			)
			// Only a non-Center index is looked up. An index beyond AdPosition.values() throws
			// here.
			if (positionIndex != defaultPosIndex)
				adPosition = AdPosition.values()[positionIndex]
			array.recycle()
		}
		configure(context, null, adPosition, adSize)
	}

	private fun configure(
		context: Context, manager: MediationManager?, position: AdPosition, size: AdSize?
	) {
		// The manager is assigned first because the position setter and setBannerSize both act on
		// it. A null argument here leaves the getter to fall back to CAS.manager.
		this.manager = manager
		this.position = position
		if (size != null)
			this.manager?.setBannerSize(size)
		if (isInEditMode)
			addPreview(context, size ?: AdSize.getDefault())
		else if (isShown)
			show()
	}

	private fun addPreview(context: Context, size: AdSize) {
		val preview = TextView(context)
		preview.setBackgroundColor(Color.rgb(0, 196, 147))
		preview.setTextColor(Color.BLACK)
		preview.text = "CAS Banner View"
		preview.gravity = Gravity.CENTER
		addView(preview, size.widthPixels(context), size.heightPixels(context))
	}

	/**
	 * handleOrientation runs first. It returns true only when it has just hidden a banner whose
	 * size is invalid for this orientation, and then nothing is requested here. While the banner
	 * is already showing with a valid size, the showing check returns early.
	 */
	private fun show() {
		val orientation = resources.configuration.orientation
		if (!handleOrientation(orientation)) {
			if (showing.get()) return
			val instance = this.manager
			if (instance == null) {
				Log.e("CAS", "Displaying the banner is not possible because CAS was not initialized yet")
			} else {
				showing.set(true)
				instance.show(AdType.Banner, this)
			}
		}
	}

	private fun hide() {
		// Hiding only when the flag is set means repeated visibility events call hideBanner once.
		if (showing.get()) {
			showing.set(false)
			manager?.hideBanner()
		}
	}

	override fun setGravity(gravity: Int) {
		val old = this.gravity
		if (gravity != old) {
			applyGravity(gravity)
		}
		super.setGravity(gravity)
	}

	override fun onWindowVisibilityChanged(visibility: Int) {
		if (j.a()) Log.d("CAS", "BannerView.onWindowVisibilityChanged $visibility")
		super.onWindowVisibilityChanged(visibility)
		// Showing requires both a visible window and isShown on the whole view chain. Any other
		// state hides the banner.
		if (visibility == VISIBLE && isShown)
			show()
		else
			hide()
	}

	override fun onVisibilityChanged(changedView: View, visibility: Int) {
		if (j.a()) Log.d("CAS", "BannerView.onVisibilityChanged $visibility")
		super.onVisibilityChanged(changedView, visibility)
		if (isShown)
			show()
		else
			hide()
	}

	override fun onConfigurationChanged(newConfig: Configuration?) {
		super.onConfigurationChanged(newConfig)
		if (newConfig == null) return
		val orientation = newConfig.orientation
		if (j.a()) Log.d("CAS", "BannerView.onConfigurationChanged $id to $orientation")

		// Skip when the view is not visible
		if (visibility != VISIBLE) return

		handleOrientation(orientation)
	}

	/**
	 * Handle Orientation changes.
	 * @return `True` fail handled / handle changes.
	 */
	private fun handleOrientation(orientation: Int): Boolean {
		// Skip if banner not shown
		if (!showing.get())
			return false
		// Manager can be null if CAS was not initialized yet
		val instance = this.manager ?: return false
		// Skip if banner size is valid for current orientation
		if (instance.getBannerSize().isValidOrientation(orientation))
			return false
		if (instance is r) {
			if (instance.b().get())
				return false
		}
		if (j.a())
			Log.d("CAS", "BannerView.orientation changed $id to $orientation waiting 1 sec")
		// Hide until recalculate size and show again
		showing.set(false)
		// The flag is cleared before hideBanner so that the delayed show() below is not swallowed
		// by its showing check.
		instance.hideBanner()
		if (isRefreshAdaptiveSizeWhenChangingOrientation) {
			// After 1000 ms the adaptive size is recomputed from the container in its new
			// orientation. The banner is shown again only if the view is still shown.
			CASHandler.main(1000) {
				manager?.setBannerSize(AdSize.getAdaptiveBannerInContainer(this))
				if (isShown)
					show()
			}
		} else Log.w(
			"CAS",
			"Screen orientation changed. Please set banner size for current orientation"
		)
		// Mark as orientation fail handled
		return true
	}

	/**
	 * This works only for adaptive sizes. RelativeLayout children take the gravity directly, while
	 * a FrameLayout child passes it to its first child's FrameLayout.LayoutParams. A null manager
	 * or a non-adaptive size changes nothing.
	 */
	private fun applyGravity(gravity: Int) {
		val instance = manager
		if (instance != null) {
			val size = instance.getBannerSize()
			// Fix source banner gravity
			if (size != null && size.isAdaptive) {
				for (i in childCount - 1 downTo 0) {
					val child = getChildAt(i)
					if (child is RelativeLayout) {
						child.gravity = gravity
					} else if (child is FrameLayout && child.childCount > 0) {
						val innerChild = child.getChildAt(0)
						val params = innerChild.layoutParams
						if (params is FrameLayout.LayoutParams) {
							params.gravity = gravity
						}
					}
				}
			}
		}
	}

	override fun onShowFailed(message: String) {
		listener?.onShowFailed(message)
	}

	override fun onShown(ad: AdStatusHandler) {
		// Gravity is re-applied here because the ad's child views exist only once the ad is shown.
		applyGravity(this.gravity)
		listener?.onShown(ad)
	}

	override fun onClicked() {
		listener?.onClicked()
	}

	override fun onComplete() {
		listener?.onComplete()
	}

	override fun onClosed() {
		// Clearing the flag lets the next show() request a new banner.
		showing.set(false)
		listener?.onClosed()
	}

	override fun onAttachedToWindow() {
		if (j.a()) Log.d("CAS", "BannerView.onAttachedToWindow")
		super.onAttachedToWindow()
		if (isShown)
			show()
	}

	override fun onDetachedFromWindow() {
		if (j.a()) Log.d("CAS", "BannerView.onDetachedFromWindow")
		super.onDetachedFromWindow()
		// Detaching always goes through hide(), so a banner left showing is released by the
		// manager.
		hide()
	}

}
