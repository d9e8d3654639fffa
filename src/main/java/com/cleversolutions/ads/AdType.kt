package com.cleversolutions.ads

/**
 * Ad format. Unity passes the ordinal, so the order stays as it is.
 */
enum class AdType {
    /**
     * Native is ordinal 3, so its flag is 1 shl 3 = 8.
     */
    Banner, Interstitial, Rewarded, Native, None;

    /**
     * The bit of this type in enabled-type masks: Banner 1, Interstitial 2, Rewarded 4, Native 8,
     * None 0.
     */
    fun toFlag(): Int = if (this == None) 0 else 1 shl ordinal
}
