/*
 * Shows an ad in a layout chosen by whether the size is a medium rectangle, and setContent must
 * run first because it inflates and fills the views. When the view is attached, the install button
 * starts an endless scale animation. For non-MREC sizes, a 10-second reversing animator also pans
 * the background, and run() is posted to size the icon after layout. Detaching cancels the
 * background animator, destroy() cancels both animations on the main thread, and clicks go to
 * provider.b.
 */
package com.cleversolutions.targetad.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.t

@SuppressLint("ViewConstructor")
@Keep
class TargetView(context: Context?, private val provider: t) :
    RelativeLayout(context), View.OnClickListener, ValueAnimator.AnimatorUpdateListener,
    Runnable {

    /**
     * Set to the view returned by inflate; run() caps its width.
     */
    private var container: View? = null
    /**
     * Set by setContent before inflation; in onAttachedToWindow it also skips the background
     * animator and the posted run().
     */
    private var mrecSize = false
    private var appNameView: TextView? = null
    private var appIconView: ImageView? = null
    private var installBtn: ImageView? = null
    private var backgroundView: ImageView? = null
    private var bgAnim: ValueAnimator? = null

    @MainThread
    private fun createContainer() {
        // Clears earlier children so inflating again does not stack two layouts.
        removeAllViews()
        val res = if (mrecSize) R.layout.target_mrec_ad else R.layout.target_banner_ad
        // Because this layout is passed as root, the views are attached to it and the returned
        // view is this layout, so the click listener and the width cap cover the whole ad.
        val container = inflate(context, res, this)
        container.setOnClickListener(this)
        appNameView = container.findViewById(R.id.AppNameView)
        appIconView = container.findViewById(R.id.AppIconView)
        backgroundView = container.findViewById(R.id.BackgroundView)
        this.installBtn = container.findViewById(R.id.InstallBtn)
        this.container = container
    }

    @WorkerThread
    fun destroy() {
        // With appNameView null, the next setContent inflates the layout again.
        appNameView = null
        appIconView = null
        installBtn?.apply {
            animation?.let {
                // destroy runs off the main thread, so cancellation is posted to the main thread.
                CASHandler.main { it.cancel() }
            }
        }
        CASHandler.main { bgAnim?.cancel() }
    }

    // Scales the background to cover the view and pans it along the overflowing axis.
    @MainThread
    override fun onAnimationUpdate(animation: ValueAnimator) {
        try {
            backgroundView?.apply {
                val viewW = width - paddingLeft - paddingRight
                val viewH = height - paddingTop - paddingBottom
                val imgW = drawable.intrinsicWidth
                val imgH = drawable.intrinsicHeight

                var dx = 0f
                var dy = 0f
                val xyScale: Float
                // Compares aspect ratios by cross-multiplying. For a 300x100 view and a 600x100
                // image, 60000 > 30000, so the scale is 1.0, requiredScrollX is -300, and dx pans
                // between 0 and -300.
                if ((imgW * viewH) > (viewW * imgH)) {
                    xyScale = viewH / imgH.toFloat()
                    val requiredScrollX = viewW - xyScale * imgW
                    // The animated value runs 0 to 1 and back, so the offset swings between no
                    // shift and the full overflow.
                    dx = requiredScrollX * animation.animatedValue as Float
                    dx = Math.round(dx).toFloat()
                } else {
                    xyScale = viewW / imgW.toFloat()
                    val requiredScrollY = viewH - xyScale * imgH
                    dy = requiredScrollY * animation.animatedValue as Float
                    dy = Math.round(dy).toFloat()
                }
                val matrix = Matrix()
                matrix.postScale(xyScale, xyScale)
                matrix.postTranslate(dx, dy)
                imageMatrix = matrix
            }
        } catch (e: Throwable) {
            // On any failure, such as a missing drawable, the animator is dropped so later frames
            // don't hit the same failure.
            Log.e("TargetAds", "Catched ", e)

            bgAnim?.cancel()
            bgAnim = null
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Null when setContent has not run before attaching.
        installBtn?.let {
            val anim = AnimationUtils.loadAnimation(context, R.anim.endless_scalling)
            it.startAnimation(anim)
        }
        // MREC returns here, so it gets no background pan and no icon sizing.
        if (mrecSize) return
        backgroundView?.let {
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener(this@TargetView)
                duration = 10000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = LinearInterpolator()
                start()
            }
            bgAnim = animator
        }
        // Posting defers run() until after layout, when height is set.
        post(this)
    }

    @MainThread
    override fun onClick(v: View?) {
        provider.b(context)
    }

    @MainThread
    override fun onDetachedFromWindow() {
        // A later attach creates a fresh animator.
        bgAnim?.cancel()
        bgAnim = null
        super.onDetachedFromWindow()
    }

    // Caps the content width at 728dp and makes the icon as wide as the view is high.
    @MainThread
    override fun run() {
        // There is no retry, so the icon keeps its layout width.
        if (height == 0) {
            Log.e(
                "TargetAds", "Banner icon size change failed cause Height still 0"
            )
            return
        }
        // 728dp in pixels; at density 2.0 this is 1456.
        val max = (728 * resources.displayMetrics.density).toInt()
        if (width > max) container?.apply {
            layoutParams.width = max
            requestLayout()
        }
        // The icon is made square at the view height, and the background starts after it.
        val imageSize = height
        appIconView?.apply {
            layoutParams.width = imageSize
            requestLayout()
        }
        (backgroundView?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            marginStart = imageSize
            backgroundView?.requestLayout()
        }
    }

    @MainThread
    fun setContent(appName: String, appIcon: Bitmap?, backgroundImage: Bitmap?, size: AdSize) {
        // This only picks the layout when nothing has been inflated yet; later size changes reuse
        // the existing layout.
        mrecSize = size == AdSize.MEDIUM_RECTANGLE
        if (appNameView == null) createContainer()
        appNameView?.apply {
            setText(appName)
        }
        appIconView?.apply {
            if (appIcon == null) {
                setImageResource(R.drawable.plug_icon)
                // The placeholder is drawn at 220 of 255 alpha.
                imageAlpha = 220
            } else {
                imageAlpha = 255
                setImageBitmap(appIcon)
            }
        }
        (backgroundView ?: container?.findViewById<ImageView>(R.id.BackgroundView))?.apply {
            if (backgroundImage == null) {
                visibility = View.GONE
                // With the field null, no background animator starts and run() sets no margin.
                backgroundView = null
            } else {
                visibility = View.VISIBLE
                backgroundView = this
                setImageBitmap(backgroundImage)
            }
        }
    }
}
