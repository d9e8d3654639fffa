package com.cleversolutions.internal

/**
 * Collects the mediation log lines, e.g. for a screen that shows them.
 */
internal interface DebugLogSink {
    /**
     * Receives one mediation log line per call.
     */
    fun append(message: String)
}
