package com.cleversolutions.ads.mediation

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdsSettings

/**
 * Contract through which a mediation network reports to the ads manager. lockInitializeNetwork and
 * unlockInitializeNetwork raise and lower one initialization count, so each lock should be matched
 * by an unlock for the same name. Both are marked for worker threads, while the initialization
 * callbacks may be called from any thread.
 */
interface MediationWrapper {

    /**
     * Current status of initialization of the mediation ads manager.
     *
     * @return true if mediation ads manager is initialized
     */
    val isInitialized: Boolean

    /**
     * Settings container with collection of ads parameters.
     *
     * @return AdsSettings interface
     * @see AdsSettings
     */
    val settings: AdsSettings

    /** Is Demo mode enabled. */
    val isDemoAdMode: Boolean

    /**
     * AppID of your app.
     *
     * @return Current appID.
     */
    var appID: String

    /**
     * Notifies that the initialization is delayed.
     *
     * @see onInitialized
     * @see onInitializeDelayed
     */
    @AnyThread
    fun onInitializeDelayed()

    /**
     * Notifies that the initialization is delayed.
     *
     * @param delay in milliseconds
     * @see onInitialized
     * @see onInitializeDelayed
     */
    @AnyThread
    fun onInitializeDelayed(delay: Long)

    /**
     * Method used to increment the number of network initializations
     *
     * @param name Ad mediation network
     */
    @WorkerThread
    fun lockInitializeNetwork(name: String)

    /**
     * Method used to decrement the number of network initializations.
     *
     * @param name Ad mediation network
     */
    @WorkerThread
    fun unlockInitializeNetwork(name: String)

    /**
     * Method used in mediation networks to notify completion of local initialization.
     *
     * @param success true if the initialization completed successfully
     * @param errorInfo Mediation network initialization error info, empty by default
     */
    @AnyThread
    fun onInitialized(success: Boolean, errorInfo: String = "")

    /**
     * Logging information
     *
     * @param message  - information message
     */
    fun log(message: String)

    /**
     * Logging warning
     *
     * @param message  - information message
     */
    fun warning(message: String)
}
