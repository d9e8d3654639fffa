package com.cleversolutions.ads

/**
 * Names of the mediated networks. Unity and the adapter status string index into values(), so new
 * names go at the end.
 */
object AdNetwork {
    /**
     * JvmStatic lets Java call AdNetwork.values(); each call builds a new array.
     */
    @JvmStatic
    fun values(): Array<String> = arrayOf(
        "AdMob", "AppLovin", "MAX", "AdColony", "Facebook", "FairBid", "InMobi", "IronSource",
        "Kidoz", "MoPub", "myTarget", "SuperAwesome", "Unity", "Vungle", "Yandex", "Pangle", "PSVTarget"
    )
}
