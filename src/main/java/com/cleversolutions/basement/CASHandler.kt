package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The SDK's threads: main, one worker thread for all mediation work (manager tasks included) and
 * one IO thread for network requests.
 */
object CASHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Both threads start once, when the object loads, and are never quit.
     */
    private val worker = Handler(HandlerThread("CAS").apply { start() }.looper)
    private val io = Handler(HandlerThread("CAS IO").apply { start() }.looper)
    private var connectivity: ConnectivityManager? = null

    fun main(action: Runnable): CASJob = main(0L, action)

    /**
     * A delay of 0 still posts, so action runs on a later loop turn, never inside this call.
     */
    fun main(delayMs: Long, action: Runnable): CASJob = schedule(mainHandler, delayMs, Job(0L) { action.run(); false })

    /**
     * Runs action every intervalMs on the main thread while it returns true.
     */
    fun mainRepeating(intervalMs: Long, action: () -> Boolean): CASJob = schedule(mainHandler, intervalMs, Job(intervalMs, action))

    fun post(action: Runnable) {
        worker.post(action)
    }

    fun post(delayMs: Long, action: Runnable): CASJob = schedule(worker, delayMs, Job(0L) { action.run(); false })

    fun postIO(action: Runnable) {
        io.post(action)
    }

    fun postJob(delayMs: Long, job: CASJob) {
        schedule(worker, delayMs, job)
    }

    /**
     * Queues a manager task on the worker thread.
     */
    fun postTask(action: Runnable) = post(action)

    /**
     * True on the worker thread; elsewhere posts action to it and returns false.
     */
    fun validateOrPost(action: Runnable): Boolean {
        // A caller that gets false should return; action then runs later on the worker thread.
        if (Looper.myLooper() == worker.looper) return true
        worker.post(action)
        return false
    }

    /**
     * True until startNetworkMonitor gives the connectivity service; then whether an active network is connected.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean = connectivity?.let { it.activeNetworkInfo?.isConnected == true } ?: true

    fun startNetworkMonitor(context: Context) {
        connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun schedule(handler: Handler, delayMs: Long, job: CASJob): CASJob {
        // thread is set before posting, so a job that runs at once on another thread sees itself
        // active.
        job.thread = handler
        handler.postDelayed(job, delayMs)
        return job
    }

    /**
     * Active until run without asking to repeat, or cancelled.
     */
    private class Job(private val repeatMs: Long, private val action: () -> Boolean) : CASJob {
        override var thread: Handler? = null

        override fun cancel() {
            // A run already queued then returns at once, since run checks thread first.
            thread?.removeCallbacks(this)
            thread = null
        }

        override fun isActive() = thread != null

        override fun run() {
            val handler = thread ?: return
            // A repeat reuses the same handler; a false result marks the job inactive.
            if (action()) handler.postDelayed(this, repeatMs) else thread = null
        }
    }
}
