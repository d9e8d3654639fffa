package com.cleversolutions.basement

import android.os.Handler

/**
 * A task posted to a thread; thread is the handler it waits on.
 */
interface CASJob : Runnable {
    /**
     * Null while not queued; cancel clears it and isActive tests it.
     */
    var thread: Handler?

    fun cancel()

    fun isActive(): Boolean
}
