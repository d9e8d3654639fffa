package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlagsDef
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsServiceLocator
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.IntegrationValidator
import com.cleversolutions.internal.ManagerBuilderImpl
import kotlin.ReplaceWith
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Entry point for initializing the CAS and creating new instances of Ad Agents.
 */
object CAS {

    /**
     * The current Ad Manager instance, or null if there is none.
     */
    @JvmStatic
    val manager: MediationManager? get() = AdsServiceLocator.managerHolder.get()

    /**
     * The default CAS SDK settings for all Ad Agents.
     */
    private val defaultSettings: AdsSettings = AdsSettingsImpl()

    /**
     * The current settings that define the data parameters for the targeted audience.
     */
    private val defaultTargeting: TargetingOptions = TargetingOptions()

    /**
     * Gets the required settings that configure the behavior of CAS SDK.
     * The settings has changed for All Ad Agents.
     */
    @JvmStatic
    @get:JvmName("settings")
    val settings: AdsSettings get() = defaultSettings

    @JvmStatic
    fun getSettings(): AdsSettings = defaultSettings

    /**
     * Gets the current targeting settings that define the data parameters for the targeted audience.
     * The targeting options has changed for All Ad Agents.
     */
    @JvmStatic
    @get:JvmName("targetingOptions")
    val targetingOptions: TargetingOptions get() = defaultTargeting

    fun getTargetingOptions(): TargetingOptions = defaultTargeting

    /**
     * Retrieves an instance of [ManagerBuilder] for configuring a new [MediationManager].
     *
     * # Example code for initializing.
     *
     * ## Kotlin
     * ```kotlin
     * CAS.buildManager()
     *     .withManagerId("demo")
     *     .withAdTypes(AdType.Interstitial)
     *     .initialize(application)
     * ```
     * ## Java
     * ```java
     * CAS.buildManager()
     *     .withManagerId("demo")
     *     .withAdTypes(AdType.Interstitial)
     *     .initialize(application);
     * ```
     * @return A [ManagerBuilder] instance for configuring and creating a [MediationManager].
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder {
        // No Activity is given here. The context arrives later through one of the initialize
        // overloads.
        return ManagerBuilderImpl(null)
    }

    /**
     * Gets the version of the CAS SDK.
     */
    @JvmStatic
    @Suppress("SpellCheckingInspection")
    fun getSDKVersion(): String = "2.5.3"

    /**
     * Builder for configuring and creating of a [MediationManager].
     */
    interface ManagerBuilder {

        /**
         * Sets the Ad Types that can be used to display ads.
         * @param adTypes A variable number of [AdType] values that will be used.
         * @return A [ManagerBuilder] instance to chain or initialize the SDK.
         */
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /**
         * Please use withAdTypes function.
         * Sets the Ad Types that can be used to display ads.
         * @param adTypes A bit mask of [AdTypeFlags] values indicating which ad types will be used.
         * @return A [ManagerBuilder] instance to chain or initialize the SDK.
         */
        @Deprecated(
            message = "Use a new, more intuitive function to select Ad Types.",
            replaceWith = ReplaceWith(
                "this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)",
                "com.cleversolutions.ads.AdType"
            )
        )
        /**
         * The deprecated initialize shortcut below still relies on this bit-mask variant, so it
         * cannot be removed while that shortcut exists.
         */
        fun withEnabledAdTypes(@AdTypeFlagsDef adTypes: Int): ManagerBuilder

        /**
         * Sets the managerId of the app key, which is the identifier for loading Ads.
         * @param managerId The unique identifier associated with the account.
         * @return A [ManagerBuilder] instance to chain or initialize the SDK.
         */
        fun withManagerId(managerId: String): ManagerBuilder

        /**
         * Set the test advertising mode, which will load test ads from the mediation network.
         * @param test If `true`, the SDK will be initialized in Test Mode.
         * @return A [ManagerBuilder] instance to chain or initialize the SDK.
         */
        fun withTestAdMode(test: Boolean): ManagerBuilder

        /**
         * Set a unique identifier for users.
         * @param userID The unique identifier associated with the user.
         * @return A [ManagerBuilder] instance to chain or initialize the SDK.
         */
        fun withUserID(userID: String): ManagerBuilder

        /**
         * This method adds extra parameters to send to the mediation network.
         * @param key The name of the option.
         * @param value The value of the option.
         * @return A [ManagerBuilder] instance to chain or initialize the SDK.
         */
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /**
         * Sets the listener that is called when the CAS initialization process is finished.
         * @param listener An [OnInitializationListener] to be notified when initialization is finished.
         * @return A [ManagerBuilder] instance to chain or initialize the SDK.
         */
        fun withInitListener(listener: OnInitializationListener): ManagerBuilder

        /**
         * Initializes the [MediationManager] object and sets up necessary CAS components.
         * @return An instance of [MediationManager] for displaying ads.
         */
        fun initialize(contextService: ContextService): MediationManager

        /**
         * Initializes the [MediationManager] object and sets up necessary CAS components
         * with application context.
         * @return An instance of [MediationManager] for displaying ads.
         */
        fun initialize(application: Application): MediationManager

        /**
         * Initializes the [MediationManager] object and sets up necessary CAS components
         * with activity context.
         * @return An instance of [MediationManager] for displaying ads.
         */
        fun initialize(activity: Activity): MediationManager

        /**
         * This method is deprecated.
         * Initializes the [MediationManager] object and sets up necessary CAS components.
         * @return An instance of [MediationManager] for displaying ads.
         */
        @Deprecated(
            message = "Use initialize with Application or Activity instead.",
            replaceWith = ReplaceWith("this.initialize(activity)")
        )
        /**
         * This overload takes no context. Among the shown entry points, only
         * buildManager(activity) gives the builder an Activity before initialize.
         */
        fun initialize(): MediationManager

    }

    /**
     * This is kept for callers that pass the Activity when building instead of when initializing.
     */
    @JvmStatic
    @Deprecated(
        message = "Use buildManager() without Activity instead. And initialize method with Activity or Application.",
        replaceWith = ReplaceWith("CAS.buildManager()")
    )
    /**
     * Unlike buildManager(), this builder is created holding the given Activity.
     */
    fun buildManager(activity: Activity): ManagerBuilder {
        return ManagerBuilderImpl(activity)
    }

    /**
     * Instantly create a [MediationManager] with default settings.
     *
     * This method will execute the [buildManager] method, passing all the arguments,
     * and return the created manager.
     *
     * @param activity - Activity used to initialize the manager.
     * @param managerID: String - The identifier of the SDK initialization.
     * @param enabledAdTypes - A bit mask of [AdTypeFlags] values indicating which ad types will be used.
     * @param demoAdMode - If true, the SDK will display test ads instead of real advertising.
     * @param onInitializationListener - Callback that is called when the SDK is initialized.
     * @return A [MediationManager] instance for displaying ads.
     */
    @JvmStatic
    @JvmOverloads
    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated(
        message = "We recommend using the builder for initialization new manager.",
        replaceWith = ReplaceWith(
            "this.buildManager()" +
                    ".withEnabledAdTypes(enabledAdTypes)" +
                    ".withTestAdMode(demoAdMode)" +
                    ".withManagerId(managerID)" +
                    ".withInitListener(onInitializationListener)" +
                    ".initialize(activity)"
        )
    )
    /**
     * This is a deprecated shortcut in which each argument maps to one builder call. The default
     * enabledAdTypes mask is passed unchanged to withEnabledAdTypes.
     */
    fun initialize(
        activity: Activity,
        managerID: String?,
        @AdTypeFlagsDef enabledAdTypes: Int = 15,
        demoAdMode: Boolean = false,
        onInitializationListener: OnInitializationListener? = null
    ): MediationManager {
        // Ad types and test mode are always applied. The two optional values below are applied
        // only when they are not null.
        val builder = buildManager()
            .withEnabledAdTypes(enabledAdTypes)
            .withTestAdMode(demoAdMode)
        // A null managerID skips withManagerId entirely, leaving the builder's own default in
        // place instead of setting an empty id.
        managerID?.let {
            builder.withManagerId(it)
        }
        // A null listener means no initialization callback is registered.
        onInitializationListener?.let {
            builder.withInitListener(it)
        }
        // This goes through the Activity overload rather than the deprecated parameterless
        // initialize.
        return builder.initialize(activity)
    }

    /**
     * Initiates the integration validation process on the CAS handler.
     *
     * @param activity - Activity used for the validation.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // Validation is handed to CASHandler instead of running here, so this call does not wait
        // for it to finish.
        CASHandler.post(IntegrationValidator(activity))
    }

}
