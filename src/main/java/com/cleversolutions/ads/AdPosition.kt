package com.cleversolutions.ads

/**
 * Banner position on the screen. The ordinals are the values of the bannerPosition attribute and
 * of the Unity position ids.
 */
enum class AdPosition {
    /**
     * Undefined is ordinal 7; inserting before it shifts the ids.
     */
    TopCenter, TopLeft, TopRight, BottomCenter, BottomLeft, BottomRight, Center, Undefined
}
