package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.ContextService
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the context given to initialize, the last created manager, and follows the app's
 * activities: the current one, whether it is paused, and the return of the app from background.
 */
internal object AdsServiceLocator : ContextService, Application.ActivityLifecycleCallbacks {

    /**
     * Holds the last registered manager; registering another replaces it.
     */
    val managerHolder = AtomicReference<MediationManager?>()

    /**
     * The ContextService given to initialize, otherwise this object.
     */
    lateinit var contextProvider: ContextService
        private set

    var isPaused = false
        private set

    private lateinit var app: Application
    private var activityRef = WeakReference<Activity>(null)
    private var inBackground = false

    fun init(service: ContextService?, context: Context) {
        // A non-Activity context leaves the previous activity in place.
        if (context is Activity) activityRef = WeakReference(context)
        contextProvider = service ?: this
        // The application context must be an Application, or the cast throws here.
        val application = context.applicationContext as Application
        // Callbacks are registered once per Application, so calling init again with the same one
        // adds no duplicate.
        if (!::app.isInitialized || app != application) {
            app = application
            app.registerActivityLifecycleCallbacks(this)
        }
    }

    fun register(manager: MediationManager) {
        managerHolder.set(manager)
    }

    override fun getContext(): Context = app

    override fun getApplication(): Application = app

    /**
     * Throws when no activity has resumed yet or the current one was destroyed.
     */
    override fun getActivity(): Activity =
        activityRef.get() ?: throw ActivityNotFoundException("No resumed Activity")

    override fun getActivityOrNull(): Activity? = activityRef.get()

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        isPaused = false
        // Only the first resume after the current activity stopped counts as a return from
        // background.
        if (inBackground) {
            inBackground = false
            AdFrequency.appReturnAds.onAppReturned(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Set when any activity pauses, cleared by the next resume.
        isPaused = true
    }

    override fun onActivityStopped(activity: Activity) {
        // Only the current activity stopping means the app left the screen; another activity of
        // the app resumes before the previous one stops.
        if (activity == activityRef.get()) inBackground = true
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Destroying any other activity leaves the current reference.
        if (activity == activityRef.get()) activityRef.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
