package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [done] holds, failing after [timeoutMs]: the library works on its own threads too. */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Checked on each pass, so a condition that is never met fails the test instead of hanging
        // it.
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        // A real sleep lets the library's own threads move on between passes.
        Thread.sleep(10)
    }
}

/** Like idleUntil, but moves the emulated clock on too (20 ms a step), so the library's and the SDKs' delayed jobs run. */
fun runUntil(done: () -> Boolean) = idleUntil(30000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

/** Runs the main looper for about [ms] of real time. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    // A 5 s margin keeps the wait under its limit; e.g. ms 1000 gives a 6000 ms limit.
    idleUntil(ms + 5000) { System.currentTimeMillis() >= end }
}

fun startActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Records the initialization result and the thread it came on. */
class InitResult : OnInitializationListener {
    var success: Boolean? = null
    var error: String? = null
    var thread: Thread? = null
    override fun onInitialization(success: Boolean, error: String?) {
        this.success = success
        this.error = error
        // Kept so a test can check which thread the callback ran on.
        thread = Thread.currentThread()
    }
}

/** Builds a test-mode manager as an app does, with extras such as "blockNets", and waits for its initialization. */
fun initTestManager(activity: Activity, vararg extras: Pair<String, String>): MediationManager {
    val result = InitResult()
    var builder = CAS.buildManager().withManagerId("demo").withTestAdMode(true).withInitListener(result)
    // Reassigned, since each call returns the builder to keep using.
    extras.forEach { builder = builder.withMediationExtras(it.first, it.second) }
    val manager = builder.initialize(activity)
    // Waits up to 10 s for either result and fails if none comes.
    idleUntil { result.success != null }
    return manager
}
