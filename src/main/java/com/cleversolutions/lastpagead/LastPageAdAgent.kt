/*
 * Agent that always reports ready and loads at once, then shows the last-page content in a
 * full-screen dialog with a close button at the top end. It reports shown right after the dialog
 * opens. Dismissing the dialog by any means reports completed and then closed, and a tap on the
 * content reports a click.
 */
package com.cleversolutions.lastpagead

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.adtype.BannerDisplay
import com.cleversolutions.internal.mediation.MediationInfoData

/**
 * Full-screen last-page ad, shown when no network has an ad: the content in a full-screen dialog
 * with a close button. Closing it completes the impression.
 */
internal class LastPageAdAgent(private val content: LastPageAdContent, display: BannerDisplay) : MediationAgent() {

    init {
        initManager(display.adType, display, 0.0, MediationInfoData("LastPage"))
    }

    override fun isAdReady() = true

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd() {
        val activity = findActivity()
        // findActivity supplies the dialog's context, and the fullscreen theme hides the title
        // bar.
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val close = TextView(activity).apply {
            text = "\u2715"
            textSize = 24f
            setTextColor(Color.BLACK)
            setPadding(32, 16, 32, 16)
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(FrameLayout(activity).apply {
            addView(LastPageView(activity, content) { onAdClicked() })
            addView(close, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        // Any dismissal, including back, counts as completed, so the impression completes even
        // without the close button.
        dialog.setOnDismissListener {
            onAdCompleted()
            onAdClosed()
        }
        dialog.show()
        onAdShown()
    }

    override fun getVersionInfo() = ""
}
