package com.cleversolutions.ads

import android.content.Context

/**
 * Banner size in dp. An adaptive size spans the screen width of the orientation it was made for.
 */
class AdSize private constructor(val width: Int, val height: Int, private val orientation: Int) {

    /**
     * Fixed sizes carry orientation -1; adaptive ones carry the configuration orientation.
     */
    val isAdaptive: Boolean get() = orientation >= 0

    /**
     * Adding 0.5 rounds to nearest: 50 dp at density 2.625 is 131.25, giving 131.
     */
    fun widthPixels(context: Context) = (width * context.resources.displayMetrics.density + 0.5f).toInt()

    fun heightPixels(context: Context) = (height * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * False when an adaptive size was made for the other orientation.
     */
    fun isValidOrientation(orientation: Int) = this.orientation < 0 || this.orientation == orientation

    /**
     * The orientation counts, so adaptive sizes of the same dp but another orientation differ.
     */
    override fun equals(other: Any?) =
        other is AdSize && other.width == width && other.height == height && other.orientation == orientation

    /**
     * Uses the same three fields as equals.
     */
    override fun hashCode() = (width * 31 + height) * 31 + orientation

    override fun toString() = "(${width}x$height)"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50, -1)

        @JvmField
        val LEADERBOARD = AdSize(728, 90, -1)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250, -1)

        @JvmStatic
        val default: AdSize get() = BANNER

        /**
         * Full screen width; the height grows with the width from 50 to 90 dp.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val config = context.resources.configuration
            val width = config.screenWidthDp
            // 15% of the width kept within 50..90: 360 dp gives 54, 300 gives 50, 800 gives 90.
            return AdSize(width, (width * 15 / 100).coerceIn(50, 90), config.orientation)
        }

        /**
         * Leaderboard on screens at least 728 dp wide, else banner.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize =
            if (context.resources.configuration.screenWidthDp >= 728) LEADERBOARD else BANNER
    }
}
