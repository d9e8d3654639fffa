/*
 * Plain data records for a report, with per-thread snapshots (name, state, stack lines) nested
 * inside; @Keep stops code shrinking from stripping or renaming either class.
 */
package com.cleversolutions.internal

import androidx.annotation.Keep

@Keep
class ANRInfo(
    val network: String,
    val adType: Int,
    val wakingT: Int,
    val casV: String,
    val appV: String,
    val totalTh: Int,
    val threads: ArrayList<ANRThreadInfo>,
    val log: Array<String>
) {
    @Keep
    class ANRThreadInfo(
        val name: String,
        val state: String,
        val stack: Array<String>
    ) {

    }
}
