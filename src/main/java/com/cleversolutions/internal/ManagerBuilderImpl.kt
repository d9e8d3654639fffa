/*
 * Fluent builder: each with-method stores an option and returns the same builder, and the
 * initialize overloads all end in create. create registers the context with AdsServiceLocator and
 * pushes the extras and user id into MediationAdapterRegistry. It then chooses the settings data
 * and hands it, together with the flags and listener, to a new MediationHost, which it returns.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import com.cleversolutions.adapters.AdapterRegistry
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.MediationInfoData

/**
 * Collects the manager options; initialize stores the context, picks the settings (demo data in
 * test mode, else the copy saved for the id) and creates the manager.
 */
internal class ManagerBuilderImpl(private val activity: Activity?) : CAS.ManagerBuilder {

    /**
     * Ad-type bit mask; 15 sets the four lowest bits before any with-call.
     */
    private var flags = 15
    private var managerId = ""
    private var testMode = false
    private var userID = ""
    private val extras = HashMap<String, String>()
    private var listener: OnInitializationListener? = null

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // Replaces the mask rather than adding to it, so withAdTypes() with no arguments gives 0.
        flags = adTypes.fold(0) { mask, type -> mask or type.toFlag() }
        return this
    }

    override fun withEnabledAdTypes(adTypes: Int): CAS.ManagerBuilder {
        flags = adTypes
        return this
    }

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        this.managerId = managerId
        return this
    }

    override fun withTestAdMode(test: Boolean): CAS.ManagerBuilder {
        testMode = test
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        this.userID = userID
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        extras[key] = value
        return this
    }

    override fun withInitListener(listener: OnInitializationListener): CAS.ManagerBuilder {
        this.listener = listener
        return this
    }

    override fun initialize(contextService: ContextService) = create(contextService, contextService.application)

    override fun initialize(application: Application) = create(null, application)

    override fun initialize(activity: Activity) = create(null, activity)

    /**
     * Uses the activity given to the constructor; with none it throws IllegalStateException before
     * anything is set.
     */
    override fun initialize() = initialize(activity ?: throw IllegalStateException("No Activity to initialize with"))

    private fun create(service: ContextService?, context: Context): MediationManager {
        AdsServiceLocator.init(service, context)
        MediationAdapterRegistry.config = extras
        MediationAdapterRegistry.consent = testMode
        MediationAdapterRegistry.userID = userID
        // Test mode ignores saved settings. Otherwise the JSON saved for this id is used, or an
        // empty AdsSettingsData with no providers when none was saved.
        val data = if (testMode) demoData() else PrefsStore.readSettings(managerId) ?: AdsSettingsData()
        return MediationHost(managerId, data, flags, listener)
    }

    /**
     * One demo provider per network whose SDK is present, in every waterfall.
     */
    private fun demoData() = AdsSettingsData().apply {
        // Keeps only networks whose availability is exactly true; null and false are both dropped.
        val nets = AdNetwork.values().filter { AdapterRegistry.isSdkAvailable(it) == true }
        providers = Array(nets.size) { MediationInfoData(nets[it], "", MediationInfoData.demoId) }
        // Provider i sits at slot i, so with three SDKs present each order is [0, 1, 2].
        banner = IntArray(nets.size) { it }
        // The interstitial and rewarded orders share the banner's array instance.
        interstitial = banner
        rewarded = banner
    }
}
