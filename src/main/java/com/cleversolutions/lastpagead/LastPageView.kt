/*
 * Vertical, centred white layout showing the content's headline in bold black above its text in
 * dark grey. A tap anywhere on it first calls onClick, then opens destinationURL with ACTION_VIEW.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent

/**
 * House ad of the last-page content: its headline and text; a tap opens the destination URL.
 */
class LastPageView(context: Context, content: LastPageAdContent, onClick: () -> Unit) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(TextView(context).apply {
            text = content.headline
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK)
        })
        addView(TextView(context).apply {
            text = content.adText
            setTextColor(Color.DKGRAY)
        })
        setOnClickListener {
            onClick()
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
