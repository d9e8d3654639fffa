/*
 * Receives a network unit's status handler each time that unit's status changes.
 */
package com.cleversolutions.ads

interface AdStatusListener {
    fun onAdStatusChanged(agent: AdStatusHandler)
}
