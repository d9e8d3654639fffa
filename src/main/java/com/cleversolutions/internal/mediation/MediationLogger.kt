/*
 * Logging contract for mediation code: agent logs, messages with a verbose flag for less important
 * output, and warnings, plus an optional context.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent

internal interface MediationLogger {
    val context: Context?

    fun logAgent(agent: MediationAgent)

    /**
     * Verbose messages are the less important ones.
     */
    fun logMessage(message: String, verbose: Boolean = false)

    fun logWarning(message: String)
}
