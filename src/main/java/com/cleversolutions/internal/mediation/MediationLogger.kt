package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent

internal interface MediationLogger {
    val context: Context?

    fun logAgent(agent: MediationAgent)

    fun logMessage(message: String)

    /**
     * Messages marked highPriority are the more important ones.
     */
    fun log(message: String, highPriority: Boolean = false)
}
