/*
 * Base class for one network placement, built on `AdRequestUnit`'s request bookkeeping.
 * `beginRequest` runs the base bookkeeping and then the subclass's `requestAd`. The load callbacks
 * change the `loaded` flag on the caller's thread at once, then post to `CASHandler` the status
 * update, the logging, the `loadListener` call and the `MediationLogger` entry. The main-thread
 * helpers wrap subclass hooks in try/catch and turn what they throw into a load failure, a show
 * failure or a warning. `initManager` sets the ad type, network, identifier and price that the
 * getters and every log line use, so it should run before the agent is requested.
 */
package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.AdsServiceLocator;
import com.cleversolutions.internal.adhost.BaseAdPresenter;
import com.cleversolutions.internal.mediation.AdRequestUnit;
import com.cleversolutions.internal.mediation.MediationAdapterRegistry;
import com.cleversolutions.internal.mediation.MediationListener;
import com.cleversolutions.internal.mediation.MediationLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * One placement of a network. beginRequest starts requestAd; the adapter reports load results
 * with onAdLoaded / onAdFailedToLoad, which reach the loadListener on the worker thread, and
 * content events with onAdShown, onAdClicked, onAdCompleted, onAdClosed and showFailed, which
 * reach the contentListener.
 */
public abstract class MediationAgent extends AdRequestUnit implements AdStatusHandler {
    /**
     * Empty until `initManager` or `setNetwork`; it appears in every log line.
     */
    private String network = "";
    private String identifier = "";
    private AdType adType = AdType.None;
    /**
     * -1 until `initManager` passes the caller's price.
     */
    private double cpm = -1.0;
    private int priceAccuracy = 0;
    /**
     * Text of the last load failure; null becomes "". `getError` returns it too.
     */
    private String message = "";
    /**
     * -1 until `setIndex`; nothing in this class reads it.
     */
    private int index = -1;
    private boolean demo = false;
    /**
     * True after `onAdLoaded`; cleared by a load failure, `tryShowAd` and `disposeAd`.
     */
    private boolean loaded = false;
    @Nullable
    private MediationLogger logger;
    @Nullable
    private MediationListener loadListener;
    @Nullable
    private BaseAdPresenter contentListener;

    public abstract void requestAd();

    public abstract void showAd();

    public void disposeAd() {
        loaded = false;
    }

    /**
     * Loaded and not shown yet; an ignored agent (status 8) has no ad.
     */
    public boolean isAdCached() {
        return loaded && getCurrStatus() != 8;
    }

    public boolean isAdReady() {
        // Default readiness is the same as `isAdCached`; subclasses can override it to add an
        // SDK-side check.
        return isAdCached();
    }

    public boolean isShowWithoutNetwork() {
        return true;
    }

    public boolean isAdReadyMainThread() {
        return true;
    }

    public void onRequestMainThread() {
    }

    public void onDestroyMainThread(@NotNull Object target) {
    }

    @Override
    public void beginRequest() {
        super.beginRequest();
        requestAd();
    }

    @Override
    public void onRequestTimeout() {
        // Acts only while the status is 1; for any other status it returns without warning or
        // notifying the listener.
        if (getCurrStatus() != 1) return;
        super.onRequestTimeout();
        warning("Request timeout");
        MediationListener listener = loadListener;
        if (listener != null) listener.onFailedToLoad(this);
    }

    public void onAdLoaded() {
        // Set on the calling thread, so `isAdCached` is already true before the posted bookkeeping
        // and listener call run on `CASHandler`.
        loaded = true;
        CASHandler.INSTANCE.post(() -> {
            onRequestSuccess();
            log("Loaded", true);
            MediationListener listener = loadListener;
            if (listener != null) listener.onLoaded(this);
            if (logger != null) logger.logAgent(this);
        });
    }

    public void onAdFailedToLoad(@Nullable String message) {
        onAdFailedToLoad(message, -1f);
    }

    /**
     * @param delaySec seconds before the next request, negative for the default delay
     */
    public void onAdFailedToLoad(@Nullable String message, float delaySec) {
        loaded = false;
        CASHandler.INSTANCE.post(() -> {
            // Stored first, so a listener reading `getError` during the callback sees the new
            // text.
            this.message = message == null ? "" : message;
            // Seconds become milliseconds, e.g. 2.5 gives 2500 and 0 gives 0; any negative value
            // becomes -1, the default delay.
            onRequestFailed(delaySec < 0f ? -1L : (long) (delaySec * 1000f), 3);
            log("Load failed: " + message, true);
            MediationListener listener = loadListener;
            if (listener != null) listener.onFailedToLoad(this);
            if (logger != null) logger.logAgent(this);
        });
    }

    public void onAdShown() {
        BaseAdPresenter presenter = contentListener;
        // The field is read once into a local, so a concurrent `setContentListener(null)` between
        // the check and the call cannot cause a null dereference.
        if (presenter != null) presenter.notifyShown(this);
    }

    public void onAdClicked() {
        BaseAdPresenter presenter = contentListener;
        if (presenter != null) presenter.notifyClicked(this);
    }

    public void onAdCompleted() {
        BaseAdPresenter presenter = contentListener;
        if (presenter != null) presenter.onAdCompleted(this);
    }

    public void onAdClosed() {
        BaseAdPresenter presenter = contentListener;
        if (presenter != null) presenter.onAdClosed(this);
    }

    public void showFailed(@NotNull String message) {
        BaseAdPresenter presenter = contentListener;
        if (presenter != null) presenter.onShowFailed(this, message, -1L);
    }

    /**
     * Shows on the main thread; the ad counts as used from here.
     */
    public void tryShowAd() {
        // Cleared before posting, so the ad is not reported cached even if the show then fails; a
        // failure does not restore it.
        loaded = false;
        CASHandler.INSTANCE.main(() -> {
            try {
                showAd();
            } catch (Throwable e) {
                // Whatever `showAd` throws reaches the presenter as a show failure with the
                // throwable's text and a delay of -1.
                showFailed(e.toString());
            }
        });
    }

    public void safeDisposeAd() {
        try {
            disposeAd();
        } catch (Throwable e) {
            warning("Dispose: " + e);
        }
    }

    /**
     * Runs onRequestMainThread on the main thread; what it throws fails the load.
     */
    public void requestMainThread() {
        CASHandler.INSTANCE.main(() -> {
            try {
                onRequestMainThread();
            } catch (Throwable e) {
                // The failure uses the default retry delay.
                onAdFailedToLoad(e.toString());
            }
        });
    }

    /**
     * isAdReadyMainThread, asked on the main thread; false if it gives no answer in a second.
     */
    public boolean checkAdReadyMainThread() {
        // On the main thread the hook is called directly. Posting and waiting here would block the
        // very thread the task needs, so the call would always time out as false.
        if (Looper.myLooper() == Looper.getMainLooper()) return isAdReadyMainThread();
        FutureTask<Boolean> task = new FutureTask<>(this::isAdReadyMainThread);
        CASHandler.INSTANCE.main(task);
        try {
            // A timeout, an interruption or an exception from `isAdReadyMainThread` all give
            // false.
            return task.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Passes target to onDestroyMainThread on the main thread.
     */
    public void destroyMainThread(@Nullable Object target) {
        // A null target posts nothing.
        if (target == null) return;
        CASHandler.INSTANCE.main(() -> {
            try {
                onDestroyMainThread(target);
            } catch (Throwable e) {
                warning("Destroy: " + e);
            }
        });
    }

    /**
     * @throws android.content.ActivityNotFoundException when no Activity is resumed
     */
    @NotNull
    public Activity findActivity() {
        return getContextService().getActivity();
    }

    /**
     * The current Activity, else the application context.
     */
    @NotNull
    public Context getContext() {
        Activity activity = getContextService().getActivityOrNull();
        return activity != null ? activity : getContextService().getContext();
    }

    @NotNull
    public ContextService getContextService() {
        return AdsServiceLocator.INSTANCE.getContextProvider();
    }

    @NotNull
    public AdsSettings getAdSettings() {
        return CAS.getSettings();
    }

    @Nullable
    public String getMetaData(@NotNull String key) {
        Map<String, String> config = MediationAdapterRegistry.INSTANCE.getConfig();
        return config == null ? null : config.get(key);
    }

    public boolean isDemo() {
        return demo;
    }

    public void log(@NotNull String message) {
        log(message, false);
    }

    public void log(@NotNull String message, boolean verbose) {
        // Load results pass `verbose` true and go out at VERBOSE; plain `log` calls use DEBUG.
        // Nothing is printed outside debug mode.
        if (MediationAdapterRegistry.INSTANCE.isDebugMode())
            Log.println(verbose ? Log.VERBOSE : Log.DEBUG, "CAS", adType.name() + " [" + network + "] " + message);
    }

    public void warning(@NotNull String message) {
        Log.w("CAS", adType.name() + " [" + network + "] " + message);
    }

    /**
     * Binds the agent to its waterfall line or bid.
     */
    public void initManager(@NotNull AdType type, @Nullable MediationLogger logger, double cpm, @NotNull MediationInfo info) {
        // The price comes from the caller, not from `info`, while network, identifier and demo
        // flag are copied from `info`.
        adType = type;
        this.logger = logger;
        this.cpm = cpm;
        network = info.getNet();
        identifier = info.getIdentifier();
        demo = info.isDemo();
    }

    @Override
    public String getNetwork() {
        return network;
    }

    public void setNetwork(@NotNull String network) {
        this.network = network;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public AdType getAdType() {
        return adType;
    }

    @Override
    public double getCpm() {
        return cpm;
    }

    @Override
    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    @Override
    public String getError() {
        return message;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@NotNull String message) {
        this.message = message;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Nullable
    public MediationListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(@Nullable MediationListener loadListener) {
        this.loadListener = loadListener;
    }

    @Nullable
    public BaseAdPresenter getContentListener() {
        return contentListener;
    }

    public void setContentListener(@Nullable BaseAdPresenter contentListener) {
        this.contentListener = contentListener;
    }
}
