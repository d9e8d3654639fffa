/*
 * Runs a waterfall of mediation agents for one ad type, walking the netData entries in order from
 * a cursor and requesting the first eligible agent, with agents created lazily through registered
 * adapters. run() drives the walk on the handler thread. Load callbacks and adapter-init callbacks
 * either re-enter run() or call nextStep(), which lowers level and restarts loading through the
 * controller, or asks it to resolveBidding. processingAgents allows one in-flight agent per
 * network, and a single RequestTimeoutJob tracks the current request. startRequest() must reset
 * the cursor before a walk; until then run() goes straight to nextStep().
 */
package com.cleversolutions.internal.adtype

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log

import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ErrorAgent
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationListener
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.BannerManager
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.cleversolutions.internal.mediation.RequestTimeoutJob

internal class BannerDisplay(
    val adType: AdType,
    private val controller: MediationManager2,
    private val netData: List<MediationInfoData>,
    private var level: Int,
    private val minLevel: Int
) : Runnable, MediationInitListener, MediationListener, MediationLogger {

    /**
     * Parallel to netData by position. Null means the slot is not created yet, and an ErrorAgent
     * slot is retried through prepareAdapter on the next walk.
     */
    private val agents = arrayOfNulls<MediationAgent>(netData.size)

    /**
     * The walk stops at the first agent whose cpm is below this value. The -5.0 default equals the
     * value findCpmBelow returns when nothing qualifies.
     */
    var floor = -5.0
    /**
     * Keyed by network name, so two agents of the same network are never requested at once.
     */
    private val processingAgents: MutableMap<String, MediationAgent> = LinkedHashMap()
    /**
     * Starts past the end, so the walk only begins after startRequest sets it to 0.
     */
    private var index = agents.size
    /**
     * Bound to the agent being requested, so callbacks from other agents don't advance the cursor.
     */
    private val timeout = RequestTimeoutJob()

    @WorkerThread
    override fun run() {
        // When validateOrPost returns false, this run stops here without touching the cursor.
        if (!CASHandler.validateOrPost(this)) {
            logMessage("Request was postponed.", true)
            return
        }
        while (index < agents.size) {
            val mediationData = netData[index]
            // Entries below the current level are skipped. For example, at level 2 an entry with
            // lvl 1 is passed over.
            if (mediationData.lvl< level) {
                index++
                continue
            }
            var agent = agents[index]
            if (agent == null || agent is ErrorAgent) {
                // A result of -1 means wait for the adapter-init callback, 0 means skip this slot,
                // and 1 means a new agent was stored in agents[index].
                val adapterResult = prepareAdapter(agent, mediationData)
                if (adapterResult < 0) return
                if (adapterResult == 0) {
                    index++
                    continue
                }
                // Re-read the slot, because createAgent replaced it.
                agent = agents[index]
                if (agent == null) continue
            }
            // This is a break, not a continue: the rest of the list is left unrequested and
            // nextStep runs.
            if (agent.cpm < floor) {
                logMessage("Skipped with floor $floor", true)
                break
            }
            // True means a request is outstanding or a cached result was reported, so the walk
            // pauses for a callback.
            if (requestAgent(agent)) {
                return
            }
            index++
        }

        nextStep()
    }

    @WorkerThread
    private fun nextStep() {
        logWaterfall()
        // Lowers level while it is above minLevel. For example, level 3 with minLevel 1 becomes 2
        // and loading restarts. At the bottom, bidding is resolved instead.
        if (isLevelValid()) {
            level--
            if (findReadyAgent() != null) {
                // Other in cache and can be displayed
                controller.notifyLoaded()
            }
            controller.startLoading()
        } else {
            // All done
            controller.resolveBidding()
        }
    }

    fun findReadyAgent(): MediationAgent? {
        val checkNetwork = CASHandler.isNetworkConnected()
        for (agent in agents) {
            if (agent != null && agent.isAdCached()) {
                // A cached agent is returned only when online or when it may show offline.
                // Otherwise it is logged and the search continues.
                if (checkNetwork || agent.isShowWithoutNetwork) {
                    return agent
                }
                agent.log("Ready but show are not allowed without network connection")
            }
        }
        return null
    }

    val safeAgents: Array<MediationAgent?> get() = agents

    val safeNetData: List<MediationInfoData> get() = netData

    fun isLevelValid(): Boolean = level > minLevel

    fun startRequest() {
        index = 0
        logMessage("Start request with floor: $floor")
        CASHandler.post(this)
    }

    override val context: Context?
        get() = controller.getContextRef().get()

    override fun onFailedToLoad(agent: MediationAgent) {
        removeProcessing(agent)
        // Only a failure of the timed agent moves the cursor. Failures of other agents just free
        // their network slot.
        if (timeout.isBoundTo(agent)) {
            timeout.cancel()
            index++ // Request completed for error. Launch next
            run()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        removeProcessing(agent)
        if (timeout.isBoundTo(agent)) {
            timeout.cancel()
        }
        // A load counts only while a walk is running and the agent sits at or before the cursor.
        // For example, with index 4, agent 2 ends the walk but agent 5 is ignored.
        val validAgent = index < agents.size && index >= agent.index
        if (validAgent) {
            index = agents.size
            nextStep()
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        run()
    }

    @WorkerThread
    private fun requestAgent(agent: MediationAgent): Boolean {
        // Status 1 is treated as already requesting ('~' in the waterfall log), so the walk waits.
        if (agent.currStatus == 1) return true
        try {
            if (!agent.isRequestAllowed()) {
                return false
            }
            // Statuses 2 and 3 are cleared so the agent can be asked again. Status 2 also gives up
            // its network slot.
            if (agent.currStatus == 2) {
                agent.currStatus = 0
                agent.message = ""
                removeProcessing(agent)
            } else if (agent.currStatus == 3) {
                agent.currStatus = 0
                agent.message = ""
            }
            // An agent with a content listener is skipped.
            if (agent.contentListener != null) {
                agent.message = "Agent still visible"
                logAgent(agent)
                return false
            }
            // A cached ad is reported at once instead of requesting a new one.
            if (agent.isAdCached()) {
                agent.onAdLoaded()
                return true
            }
            val network = netData[agent.index].net
            val processing = processingAgents[network]
            // Another agent of the same network is in flight, so this one is skipped for now.
            if (processing != null && processing != agent) {
                agent.message = "Another is already processed"
                logAgent(agent)
                return false
            }
            agent.log("Begin request", true)
            processingAgents[network] = agent
            timeout.bindUnit(agent)
            timeout.scheduleTimeout()
            logAgent(agent)
            return true
        } catch (e: Throwable) {
            Log.e("CAS", "Catch " + adType.name + "\t[" + agent.network + "] request error: "
                + ":" + e.javaClass.name, e)
            agent.message = e.toString()
            // Any exception marks the request failed and disposes the ad. Returning false lets
            // run() move to the next slot.
            agent.onRequestFailed(120000L, 3)
            agent.safeDisposeAd()
            removeProcessing(agent)
            logAgent(agent)
            return false
        }
    }

    /**
     * Rebuilds the agent at this agent's index from its adapter. An invalid index or a missing
     * adapter only logs a warning.
     */
    fun tryFreeAgent(agent: MediationAgent) {
        val index = agent.index
        if (index <= -1 || index >= netData.size) {
            logWarning("Try Free agent with invalid index: $index")
            return
        }
        val mediationData = netData[index]
        val adapter = MediationAdapterRegistry.getAdapter(mediationData.net)
        if (adapter == null) {
            logWarning("Try Free agent but Network Adapter not found.")
            return
        }
        createAgent(index, adapter, mediationData)
    }

    @WorkerThread
    private fun removeProcessing(agent: MediationAgent) {
        if (processingAgents.isEmpty()) return
        val key = netData[agent.index].net
        // Removes the entry only if it still maps to this agent, so a newer agent of the same
        // network keeps its slot.
        if (processingAgents[key] == agent) {
            processingAgents.remove(key)
        }
    }

    private fun prefixMessage(message: String): String {
        return controller.getName() + " Waterfall | " + message
    }

    /**
     * Returns the first cpm in list order that is below the argument. An empty slot uses the
     * configured eCPM, and status 3 counts as cpm + 1, so it never matches. For example, with
     * argument 2.0 and slots [3.0, status 3, 1.5], the result is 1.5. Without a match the result
     * is -5.0.
     */
    fun findCpmBelow(cpm: Double): Double {
        for ((idx, agent) in agents.withIndex()) {
            val curCpm = if (agent == null) getEcpm(netData[idx])
                else if (agent.currStatus == 3) cpm + 1.0
                else agent.cpm
            if (curCpm < cpm) {
                return curCpm
            }
        }
        return -5.0
    }

    @WorkerThread
    private fun createAgent(idx: Int, adapter: MediationAdapter, mediationData: MediationInfoData): Boolean {
        var agent: MediationAgent? = null
        try {
            // Other ad types throw NotImplementedError, which the Throwable branch turns into an
            // ErrorAgent with code 6.
            agent = when (adType) {
                AdType.Banner -> createBannerAgent(adapter, mediationData)
                AdType.Interstitial -> adapter.initInterstitial(mediationData)
                AdType.Rewarded -> adapter.initRewarded(mediationData)
                else -> throw NotImplementedError()
            }
            agent.index = idx
            agent.loadListener = this
            agent.log("Agent created", true)
        } catch (e: ActivityNotFoundException) {
            // The agent stays null, so the slot is cleared and false makes prepareAdapter report a
            // skip.
            logMessage("${mediationData.net} Init Agent delayed: $e")
        } catch (t: Throwable) {
            logMessage("${mediationData.net} Init agent failed: $t")
            // This placeholder is rebuilt by run() on a later walk.
            agent = ErrorAgent(idx, 6, t.localizedMessage)
        }

        agents[idx] = agent
        if (agent != null) {
            agent.initManager(adType, this, getEcpm(mediationData), mediationData)
            controller.dispatchStatus(agent)
            return true
        }
        return false
    }

    @WorkerThread
    private fun createBannerAgent(adapter: MediationAdapter, mediationData: MediationInfoData): MediationBannerAgent {
        // Assumes a Banner display always belongs to a BannerManager; otherwise the cast throws
        // and createAgent records an ErrorAgent.
        val manager = controller as BannerManager
        // Tries the sized initializer first and falls back to the unsized one. The size is applied
        // either way.
        val agent = try {
            adapter.initBanner(mediationData, manager.size)
        } catch (e: NotImplementedError) {
            adapter.initBanner(mediationData)
        }
        agent.setSize(manager.size)
        agent.validateSize()
        return agent
    }

    @WorkerThread
    private fun getEcpm(mediationData: MediationInfoData): Double {
        val data = controller.parent.settingsData
        val ecpm = when (adType) {
            AdType.Banner -> data.bEcpm
            AdType.Interstitial -> data.iEcpm
            AdType.Rewarded -> data.rEcpm
            else -> return -1.0
        }

        if (ecpm.isNotEmpty()) {
            val idx = data.providers.indexOf(mediationData)
            if (idx > -1 && idx < ecpm.size) {
                return ecpm[idx].toDouble()
            }
        }
        return -1.0
    }

    @WorkerThread
    private fun prepareAdapter(agent: MediationAgent?, mediation: MediationInfoData): Int {
        val adapter = MediationAdapterRegistry.getAdapter(mediation.net)
        if (adapter != null) {
            // States other than 0, 1 and 4 fall through to 0, so the slot is skipped.
            when (adapter.state) {
                0 -> {
                    if (createAgent(index, adapter, mediation)) return 1
                    // Init Agent Delayed. Try next...
                }
                1 -> {
                    // Delayed until the adapter is initialized
                    adapter.subscribeOnInit(this)
                    // onMediationInitialized calls run() again, resuming at the same cursor.
                    return -1 // Stop and wait callback
                }
                4 -> {
                    adapter.subscribeOnInit(this)
                    adapter.initialize()
                    return -1 // Stop and wait callback
                }
            }
        } else {
            // Network Adapter Not Found
            if (agent == null) {
                // Stores an error placeholder (code 5) so the missing adapter shows in status and
                // logs. An existing agent only gets a message.
                val error = ErrorAgent(index, 5, "Adapter not found")
                error.initManager(adType, this, -1.0, mediation)
                agents[index] = error
            } else {
                agent.message = "SDK not found"
            }
        }
        return 0 // Failed
    }

    override fun logAgent(agent: MediationAgent) {
        controller.dispatchStatus(agent)
        // Statuses 7 and 8 make the controller request a new ad.
        if (agent.currStatus == 7
                || agent.currStatus == 8) {
            controller.requestAd()
        }
    }

    override fun logMessage(message: String, verbose: Boolean) {
        // In debug mode, verbose messages go only to Log.v, and the others go to Log.d and the
        // logger. Outside debug mode, only non-verbose messages reach the logger.
        if (MediationAdapterRegistry.isDebugMode) {
            val msg = prefixMessage(message)
            if (verbose) {
                Log.v("CAS", msg)
            } else {
                Log.d("CAS", msg)
                MediationAdapterRegistry.logger?.append(msg)
            }
        } else if (!verbose) {
            MediationAdapterRegistry.logger?.append(prefixMessage(message))
        }
    }

    override fun logWarning(message: String) {
        Log.w("CAS", prefixMessage(message))
    }

    @WorkerThread
    private fun logWaterfall() {
        if (MediationAdapterRegistry.isDebugMode) {
            // Writes one symbol per slot, with '.' for an empty one. For example, ".+-" means slot
            // 0 is empty, slot 1 is cached and slot 2 has status 3.
            val sb = StringBuilder(controller.getName() + " Waterfall:")
            for (agent in agents) {
                if (agent == null) {
                    sb.append('.')
                } else {
                    // One symbol per agent status
                    val symbol = when (agent.currStatus) {
                        0 -> if (agent.isAdCached()) '+' else '*'
                        1 -> '~'
                        2 -> 'T'
                        3 -> '-'
                        4, 6 -> '_'
                        7, 8 -> '>'
                        else -> '?'
                    }
                    sb.append(symbol)
                }
            }
            Log.v("CAS", sb.toString())
        }
    }
}
