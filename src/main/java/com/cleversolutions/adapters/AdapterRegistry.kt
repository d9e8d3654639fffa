package com.cleversolutions.adapters

import com.cleversolutions.ads.mediation.MediationAdapter

/**
 * Finds the adapter of a network by class name, so the core builds without any adapter: each
 * network name maps to its adapter class and to a class of its SDK that marks the SDK present.
 */
internal object AdapterRegistry {

    /**
     * Index 0 is the adapter class under com.cleversolutions.adapters, index 1 an SDK class.
     * AppLovin and MAX share both. Pangle and PSVTarget from AdNetwork have no entry, so both
     * lookups return null for them.
     */
    private val classes = mapOf(
        "AdMob" to arrayOf("admob.AdMobMediationAdapter", "com.google.android.gms.ads.MobileAds"),
        "AppLovin" to arrayOf("applovin.AppLovinAdapter", "com.applovin.sdk.AppLovinSdk"),
        "MAX" to arrayOf("applovin.AppLovinAdapter", "com.applovin.sdk.AppLovinSdk"),
        "AdColony" to arrayOf("adcolony.AdColonyAdapter", "com.adcolony.sdk.AdColony"),
        "Facebook" to arrayOf("audiencenet.FacebookAdapter", "com.facebook.ads.AudienceNetworkAds"),
        "SuperAwesome" to arrayOf("awesome.SuperAwesomeAdapter", "tv.superawesome.sdk.publisher.AwesomeAds"),
        "FairBid" to arrayOf("fairbid.FairBidAdapter", "com.fyber.FairBid"),
        "InMobi" to arrayOf("inmobi.InMobiAdapter", "com.inmobi.sdk.InMobiSdk"),
        "IronSource" to arrayOf("ironsource.IronSourceAdapter", "com.ironsource.mediationsdk.IronSource"),
        "Kidoz" to arrayOf("kidoz.KidozAdapter", "com.kidoz.sdk.api.KidozSDK"),
        "MoPub" to arrayOf("mopub.MoPubAdapter", "com.mopub.common.MoPub"),
        "myTarget" to arrayOf("mytarget.MyTargetAdapter", "com.my.target.common.MyTargetManager"),
        "Unity" to arrayOf("unity.UnityAdapter", "com.unity3d.ads.UnityAds"),
        "Vungle" to arrayOf("vungle.VungleAdapter", "com.vungle.warren.Vungle"),
        "Yandex" to arrayOf("yandex.YandexMediationAdapter", "com.yandex.mobile.ads.common.MobileAds")
    )

    /**
     * Null: the network has no adapter in this library; false: its SDK is missing.
     */
    fun isSdkAvailable(net: String): Boolean? {
        val names = classes[net] ?: return null
        return try {
            // Class.forName also initializes the class; only ClassNotFoundException maps to false,
            // other errors propagate.
            Class.forName(names[1])
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Throws ClassNotFoundException when the adapter is not in the build.
     */
    fun createAdapter(net: String): MediationAdapter? {
        val names = classes[net] ?: return null
        // E.g. "unity.UnityAdapter" loads com.cleversolutions.adapters.unity.UnityAdapter.
        val type = Class.forName("com.cleversolutions.adapters." + names[0])
        // AppLovin and MAX share one adapter class that takes the network name.
        return if (names[0] == "applovin.AppLovinAdapter") type.getConstructor(String::class.java).newInstance(net) as MediationAdapter
        else type.getDeclaredConstructor().newInstance() as MediationAdapter
    }
}
