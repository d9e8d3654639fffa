/*
 * Queues banner containers that wait for an ad of this manager's size, and gives each one a loaded
 * agent or a fallback. loadBanner first tries an agent that is already loaded. If there is none,
 * it queues the container weakly, may show last-page content, and requests an ad. notifyLoaded
 * later serves the oldest valid queued container, while onLoadError gives every valid queued
 * container last-page content or an empty callback. Each walk of the queue drops entries whose
 * container was collected, changed size or now reports a different manager.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.BannerViewImpl
import com.cleversolutions.internal.adhost.AdWrapper
import com.cleversolutions.lastpagead.LastPageBannerAgent
import java.lang.ref.WeakReference
import java.util.LinkedList

internal class BannerManager(
    type: AdType,
    parent: MediationHost,
    waterfallData: IntArray,
    val size: AdSize
) : MediationManager2(type, parent, waterfallData, size) {

    /**
     * Posted through CASHandler.main by reloadForSize, so the container is destroyed and reloaded
     * on the main handler.
     */
    private class BannerDestroyTask(private val impl: BannerViewImpl) : Runnable {
        override fun run() {
            impl.destroyAndLoadOnSizeChanged()
        }
    }

    /**
     * Weak references let queued containers be collected; cleared entries are pruned lazily
     * whenever a method walks the list.
     */
    private val loadQueue = LinkedList<WeakReference<BannerViewImpl>>()

    override fun onLoadError(error: String) {
        super.onLoadError(error)
        val lastPage = parent.lastPageAdContent
        val casError = AdError(3, error)
        val it = loadQueue.iterator()
        while (it.hasNext()) {
            val impl = it.next().get()
            if (impl == null || impl.getSize() != size || impl.getManager() != parent) {
                it.remove()
                continue
            }
            // Served containers are not removed here, so a later successful load can still reach
            // them.
            if (lastPage == null) {
                impl.onBannerEmpty(casError)
            } else {
                val agent = LastPageBannerAgent(
                    impl.context, lastPage, getWaterfallController(), impl.getSize()
                )
                showBanner(agent, impl, false)
            }
        }
    }

    override fun notifyLoaded() {
        super.notifyLoaded()
        // poll removes the head, so the oldest valid container is served; invalid entries polled
        // before it are discarded.
        var bannerRef = loadQueue.poll()
        while (bannerRef != null) {
            val impl = bannerRef.get()
            if (impl == null || impl.getSize() != size || impl.getManager() != parent) {
                bannerRef = loadQueue.poll()
                continue
            }
            val agent = selectAgent(true)
            if (agent != null) {
                showBanner(agent as MediationBannerAgent, impl, true)
            } else {
                logWarning("Loaded invalid banner")
            }
            // Only one container is served per load; showBanner with checkQueue true requests
            // again for any that still wait.
            return
        }
        logMessage("Loaded but listener of Banner Container is not found")
    }

    override fun retryRequest() {
        // Retries only while some container is still waiting.
        if (loadQueue.isNotEmpty()) requestAd()
    }

    override fun getName(): String {
        return "Banner$size"
    }

    /**
     * Moves another BannerManager's waiting containers into this one; loadBanner rejects those
     * whose size or manager does not match.
     */
    override fun onManagerReady(manager: MediationManager2) {
        if (manager !is BannerManager) return
        manager.loadQueue.forEach {
            it.get()?.let { impl -> loadBanner(impl) }
        }
        manager.loadQueue.clear()
    }

    /**
     * Each queued container whose current size equals newSize is scheduled for destroy-and-reload
     * and leaves the queue, while the others stay.
     */
    fun reloadForSize(newSize: AdSize) {
        val it = loadQueue.iterator()
        while (it.hasNext()) {
            val impl = it.next().get()
            if (impl == null) {
                it.remove()
                continue
            }
            if (impl.getSize() == newSize) {
                CASHandler.main(BannerDestroyTask(impl))
                it.remove()
            }
        }
    }

    @WorkerThread
    fun loadBanner(container: BannerViewImpl) {
        // Drop cleared references and any earlier entry of this container
        val it = loadQueue.iterator()
        while (it.hasNext()) {
            val ref = it.next().get()
            // Keeps each container in the queue at most once, so re-queuing below cannot duplicate
            // it.
            if (ref == null || ref == container) it.remove()
        }
        if (container.getSize() != size) {
            logWarning("Try load not match ad size")
            return
        }
        if (container.getManager() != parent) {
            logWarning("Try load not match mediation manager")
            return
        }
        if (!parent.isEnabled(AdType.Banner)) {
            logWarning("Load Banner Ad canceled. Banner placement is disabled.")
            // The container is kept queued, so a later successful load can still reach it.
            loadQueue += WeakReference(container)
            container.onBannerEmpty(AdError(1, "Banner placement is disabled"))
            return
        }
        val agent = selectAgent(true)
        if (agent != null) {
            try {
                // checkQueue is false because this container was removed from the queue above.
                showBanner(agent as MediationBannerAgent, container, false)
                return
            } catch (e: Throwable) {
                Log.e(
                    "CAS",
                    "Catch Banner impression error:" + e.javaClass.name,
                    e
                )
            }
        }
        // Queued before any fallback, so a later real ad can replace last-page content. The
        // last-page path then re-requests through showBanner, because checkQueue is true and the
        // queue now holds this container.
        loadQueue += WeakReference(container)
        if (!container.isAdReady())
            try {
                val lastPage = parent.lastPageAdContent
                if (lastPage != null) {
                    val lastPageAgent = LastPageBannerAgent(
                        container.context, lastPage, getWaterfallController(), container.getSize()
                    )
                    showBanner(lastPageAgent, container, true)
                    return
                }
            } catch (e: Throwable) {
                Log.e(
                    "CAS",
                    "Catch Banner LastPage impression error:" + e.javaClass.name,
                    e
                )
            }

        // Reached when no agent was loaded or showing threw, and last-page content was skipped,
        // absent or failed.
        requestAd()
    }

    private fun showBanner(
        agent: MediationBannerAgent,
        banner: BannerViewImpl,
        checkQueue: Boolean
    ) {
        // Without a view, no wrapper is built and the container moves on to its next ad.
        if (agent.view == null) {
            agent.warning("Show failed: view is Null")
            banner.loadNextAd()
            return
        }
        val wrapper = AdWrapper(agent, this@BannerManager, null)
        agent.contentListener = wrapper
        CASHandler.main(object : Runnable {
            override fun run() {
                try {
                    banner.onBannerReady(wrapper)
                    // Runs after onBannerReady on the main handler, so the next request starts
                    // only once this banner has been delivered.
                    if (checkQueue && loadQueue.isNotEmpty())
                        CASHandler.post(object : Runnable {
                            override fun run() {
                                requestAd()
                            }
                        })
                } catch (e: Throwable) {
                    logWarning("Show failed: $e")
                    banner.loadNextAd()
                }
            }
        })
    }
}
