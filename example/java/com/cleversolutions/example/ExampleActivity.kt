/*
 * Wires one manager to on-screen controls and turns every callback into a text line, so a test can
 * follow progress by reading printed. Finishing initialization starts both fullscreen loads. The
 * manager's load listener, the banner's callbacks and each show's callback all feed print. The two
 * buttons are public fields, so a test can click them once onCreate has run.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.cleversolutions.ads.*
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import java.util.Collections

/**
 * What an app does: builds the manager in test mode, loads an interstitial and a rewarded ad, shows
 * them from two buttons, puts a banner on screen, and prints each callback.
 */
class ExampleActivity : Activity() {
    lateinit var manager: MediationManager
    /**
     * Synchronized, because a test polls this list while callbacks append to it.
     */
    val printed: MutableList<String> = Collections.synchronizedList(ArrayList())
    lateinit var showInterstitial: Button
    lateinit var showRewarded: Button

    /**
     * Prints the line with a prefix but stores the bare line, which is what tests match against.
     */
    fun print(line: String) {
        println("[example] $line")
        printed += line
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = CAS.buildManager()
            .withManagerId("demo")
            .withTestAdMode(true)
            // Leaves the networks out, so that the app's own last-page ad serves
            .withMediationExtras("blockNets", AdNetwork.values().joinToString(" "))
            .withInitListener(object : OnInitializationListener {
                override fun onInitialization(success: Boolean, error: String?) {
                    // The error text is added only when it is non-null, giving "Initialized: true"
                    // or "Initialized: false <error>".
                    print("Initialized: $success${error?.let { " $it" } ?: ""}")
                    // Both fullscreen loads start only from here, after initialization has
                    // reported, whatever its result.
                    manager.loadInterstitial()
                    manager.loadRewardedAd()
                }
            })
            .initialize(this)
        // Image and icon URLs are left empty, but the destination URL is filled in, as
        // LastPageAdContent requires.
        manager.lastPageAdContent = LastPageAdContent(
            "Our other game", "Try it for free", "https://example.com/game", "", ""
        )
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            // The type prints as its enum name, giving lines such as "Interstitial loaded" that
            // the test waits for.
            override fun onAdLoaded(type: AdType) = print("$type loaded")
            override fun onAdFailedToLoad(type: AdType, error: String) = print("$type failed to load: $error")
        })
        // The banner draws its ads from this same manager.
        val banner = CASBannerView(this, manager)
        banner.setLoadCallback(object : LoadAdCallback {
            override fun onAdLoaded() = print("Banner loaded")
            override fun onAdFailedToLoad(error: AdError) = print("Banner failed to load: ${error.message}")
        })
        // Shown events print as "Banner shown by <network>", which the test waits for.
        banner.setContentCallback(callback("Banner"))
        showInterstitial = Button(this).apply {
            text = "Show interstitial"
            // Each click builds a fresh callback and passes this activity as the host of the ad.
            setOnClickListener { manager.showInterstitial(this@ExampleActivity, callback("Interstitial")) }
        }
        showRewarded = Button(this).apply {
            text = "Show rewarded"
            setOnClickListener { manager.showRewardedAd(this@ExampleActivity, callback("Rewarded")) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(showInterstitial)
            addView(showRewarded)
            addView(banner)
        })
    }

    /**
     * Prefixes every event with name so lines from different ads can be told apart, for example
     * "Rewarded completed" from onComplete.
     */
    private fun callback(name: String) = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) = print("$name shown by ${ad.network}")
        override fun onShowFailed(message: String) = print("$name show failed: $message")
        override fun onClicked() = print("$name clicked")
        override fun onComplete() = print("$name completed")
        override fun onClosed() = print("$name closed")
    }
}
