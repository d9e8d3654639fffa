/*
 * Timeout job that holds one AdRequestUnit weakly. bindUnit marks the unit's request as begun and
 * remembers it. scheduleTimeout posts this job through CASHandler after a sixth of
 * TimingUtils.timeout(), and run reports the timeout only if the unit is still reachable. cancel
 * forgets the unit and removes pending callbacks from thread.
 */
package com.cleversolutions.internal.mediation

import android.os.Handler
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.PrefsStore.TimingUtils
import java.lang.ref.WeakReference

internal class RequestTimeoutJob : CASJob {

    override var thread: Handler? = null

    private var unitRef: WeakReference<AdRequestUnit>? = null

    fun bindUnit(unit: AdRequestUnit) {
        unit.beginRequest()
        unitRef = WeakReference(unit)
    }

    fun isBoundTo(unit: AdRequestUnit): Boolean {
        return unitRef?.get() == unit
    }

    override fun cancel() {
        unitRef = null
        thread?.removeCallbacks(this)
        thread = null
    }

    /**
     * False after cancel or once the bound unit has been collected.
     */
    override fun isActive(): Boolean {
        return unitRef?.get() != null
    }

    override fun run() {
        unitRef?.get()?.onRequestTimeout()
    }

    fun scheduleTimeout() {
        CASHandler.postJob(TimingUtils.timeout() / 6L, this)
    }
}
