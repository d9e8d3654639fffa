/*
 * Loads and shows a Yandex rewarded ad for the mediation layer, creating a new RewardedAd on each
 * request. Loading runs on the main thread through requestMainThread, with targeting taken from
 * the CAS options. The Yandex listener callbacks report failure, click, reward and close back to
 * the agent. Dismissal and failure destroy the ad and clear the field, so showAd is valid only
 * after a load succeeds and before either event.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

class YandexRewardedAgent(private val placementId: String)
    : MediationAgent(), RewardedAdEventListener {

    /**
     * This is assigned after loadAd is called. It is null before any request and after a failure,
     * dismissal or disposal.
     */
    private var rewardedAd: RewardedAd? = null

    override fun getVersionInfo(): String {
        return MobileAds.getLibraryVersion()
    }

    override fun isAdCached(): Boolean {
        // Being cached needs the base state and a held RewardedAd.
        return super.isAdCached() && rewardedAd != null
    }

    override fun isAdReady(): Boolean {
        // Readiness also needs the ad's isLoaded flag, which is checked through the main-thread
        // path.
        return super.isAdReady() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        // The local copy lets the nullable mutable field be smart-cast.
        val rewardedAd = rewardedAd
        return rewardedAd != null && rewardedAd.isLoaded
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun onRequestMainThread() {
        val rewardedAd = RewardedAd(contextService.context)
        rewardedAd.setBlockId(placementId)
        rewardedAd.setRewardedAdEventListener(this)
        val builder = AdRequest.Builder()
        val targetingOptions = CAS.getTargetingOptions()
        // Age is added only when positive, gender only for codes 1 (male) and 2 (female), and
        // location only if present.
        if (targetingOptions.getAge() > 0) {
            builder.setAge(targetingOptions.getAge().toString())
        }
        when (targetingOptions.getGender()) {
            1 -> {
                builder.setGender("male")
            }
            2 -> {
                builder.setGender("female")
            }
        }
        targetingOptions.getLocation()?.let {
            builder.setLocation(it)
        }
        rewardedAd.loadAd(builder.build())
        // The field always refers to the ad from the most recent request.
        this.rewardedAd = rewardedAd
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(rewardedAd)
        rewardedAd = null
        // Code 4 is reported as no fill
        if (error.code == 4) {
            onAdFailedToLoad("No Fill")
        } else {
            onAdFailedToLoad(error.description)
        }
    }

    override fun showAd() {
        // This throws when no ad is held, so readiness must be confirmed first.
        rewardedAd!!.show()
    }

    override fun isShowWithoutNetwork(): Boolean {
        // Returning false means this ad cannot be shown without a network connection.
        return false
    }

    override fun onAdDismissed() {
        // A dismissed ad is destroyed, so the next show requires a new load.
        destroyMainThread(rewardedAd)
        rewardedAd = null
        onAdClosed()
    }

    override fun onLeftApplication() {
        // Leaving the app is reported as a click; nothing happens on return.
        onAdClicked()
    }

    override fun onReturnedToApplication() {}

    override fun onRewarded(reward: Reward) {
        // Any reward from Yandex marks the ad as completed. The reward's contents are not used.
        onAdCompleted()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? RewardedAd)?.destroy()
    }
}
