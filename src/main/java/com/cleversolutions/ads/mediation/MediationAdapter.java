/*
 * Base class for one ad network's adapter, tracking its start-up in `state` (0 initialized, 1
 * initializing, 2 failed, 4 not started). `initialize` moves the adapter from 4 to 1 and runs the
 * subclass's `initMain`, unless another adapter holds a lock on this network. The subclass ends
 * start-up by calling `onInitialized`, directly or through `onInitializeDelayed`; that sets state
 * 0 or 2 and notifies the listeners queued by `subscribeOnInit`. Every change to state, the
 * listener queue and the shared static lock map happens under the `initLocks` monitor. When the
 * last lock on a network is released, `unlockInitializeNetwork` finds the held adapter in the
 * registry and restarts its `initialize`.
 */
package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.util.Log;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.CASAppOpen;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.bidding.BiddingUnit;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.AdsServiceLocator;
import com.cleversolutions.internal.mediation.MediationAdapterRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.NotImplementedError;

/**
 * One per network: reads its remote settings, initializes the SDK once (initMain, then
 * onInitialized) and creates agents and bidding units.
 * state: 0 initialized, 1 initializing, 2 failed, 4 not started.
 */
public abstract class MediationAdapter {
    /**
     * Lock counts by network name; a locked network starts initMain when the last lock goes.
     */
    private static final HashMap<String, Integer> initLocks = new HashMap<>();

    /**
     * Fixed at construction; it is the key this adapter is locked under in `initLocks` and the tag
     * in its log lines.
     */
    private final String net;
    private String appID = "";
    private int state = 4;
    /**
     * Set only when `initMain` is about to run. State 1 with this flag still false marks an
     * adapter whose `initialize` was held by a lock, which is what `unlockInitializeNetwork` looks
     * for.
     */
    private boolean initStarted = false;
    private String errorMessage = "";
    /**
     * Three slots in the order banner, interstitial, rewarded. The getter returns this array
     * itself, so callers that write into it change the adapter's values.
     */
    private final float[] adTypeECPM = new float[3];
    /**
     * Holds listeners only while state is 1 or 4; `onInitialized` empties it.
     */
    private final ArrayList<MediationInitListener> initListeners = new ArrayList<>();

    public MediationAdapter(@NotNull String net) {
        this.net = net;
    }

    public abstract void initMain();

    @NotNull
    public abstract String getVersionAndVerify();

    @NotNull
    public String getRequiredVersion() {
        return "";
    }

    @NotNull
    public String getAdapterVersion() {
        return CAS.getSDKVersion();
    }

    /**
     * Empty when the integration is valid.
     */
    @NotNull
    public String getVerifyError() {
        return "";
    }

    @NotNull
    public String getVerifyError(boolean skipCheck) {
        // The base version ignores `skipCheck` and gives the same result as `getVerifyError()`.
        return getVerifyError();
    }

    public boolean isEarlyInit() {
        return false;
    }

    /**
     * Lets an adapter refuse devices where its SDK is known to freeze (AdMob on Android 8 with
     * little memory).
     */
    public boolean isAvoidAndroid8ANRAllowed() {
        return true;
    }

    public void prepareSettings(@NotNull MediationInfo info) {
    }

    @NotNull
    public MediationBannerAgent initBanner(@NotNull MediationInfo info) {
        throw new NotImplementedError();
    }

    @NotNull
    public MediationBannerAgent initBanner(@NotNull MediationInfo info, @NotNull AdSize size) {
        throw new NotImplementedError();
    }

    @NotNull
    public MediationAgent initInterstitial(@NotNull MediationInfo info) {
        throw new NotImplementedError();
    }

    @NotNull
    public MediationAgent initRewarded(@NotNull MediationInfo info) {
        throw new NotImplementedError();
    }

    /**
     * @param type flag of the ad type (AdType.toFlag)
     */
    @Nullable
    public BiddingUnit initBidding(int type, @NotNull MediationInfo info, @Nullable AdSize size) {
        throw new NotImplementedError();
    }

    @NotNull
    public AppOpenAdAdapter initAppOpenAd(@NotNull String settings, @NotNull CASAppOpen manager) {
        throw new NotImplementedError();
    }

    public void onDebugModeChanged(boolean enabled) {
    }

    public void onMuteAdSoundsChanged(boolean muted) {
    }

    public void onInitSecondProcess(@NotNull Context context) {
    }

    public void buildBiddingRequest(@NotNull JSONObject settings, @NotNull AdType type, @NotNull JSONObject result) {
    }

    @NotNull
    public final String getNet() {
        return net;
    }

    @NotNull
    public String getAppID() {
        return appID;
    }

    public void setAppID(@NotNull String appID) {
        this.appID = appID;
    }

    @NotNull
    public AdsSettings getSettings() {
        return CAS.getSettings();
    }

    @NotNull
    public ContextService getContextService() {
        return AdsServiceLocator.INSTANCE.getContextProvider();
    }

    public boolean isDemoAdMode() {
        // True only when the registry's consent is exactly `Boolean.TRUE`; null or false gives
        // false without unboxing a null.
        return Boolean.TRUE.equals(MediationAdapterRegistry.INSTANCE.getConsent());
    }

    @NotNull
    public String getUserID() {
        return MediationAdapterRegistry.INSTANCE.getUserID();
    }

    /**
     * A mediation extra given to the manager builder.
     */
    @Nullable
    public String getMetaData(@NotNull String key) {
        Map<String, String> config = MediationAdapterRegistry.INSTANCE.getConfig();
        // A null config map gives null, the same as a missing key.
        return config == null ? null : config.get(key);
    }

    /**
     * A static field of an SDK class as text, "" when it is missing.
     */
    @NotNull
    public String getConstValue(@NotNull String className, @NotNull String field) {
        try {
            // `getField` finds public fields only, and `get(null)` reads a static one. A missing
            // class or field, or an instance field (which throws on a null receiver), falls into
            // the catch; a static field holding null becomes the text "null".
            return String.valueOf(Class.forName(className).getField(field).get(null));
        } catch (Throwable e) {
            return "";
        }
    }

    public void log(@NotNull String message) {
        if (MediationAdapterRegistry.INSTANCE.isDebugMode()) Log.d("CAS", "[" + net + "] " + message);
    }

    public void warning(@NotNull String message) {
        Log.w("CAS", "[" + net + "] " + message);
    }

    public int getState() {
        return state;
    }

    public boolean isInitialized() {
        return state == 0;
    }

    @NotNull
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Fallback eCPM of banner, interstitial and rewarded.
     */
    @NotNull
    public float[] getAdTypeECPM() {
        return adTypeECPM;
    }

    /**
     * Starts initMain once; while another adapter holds a lock on this network, the last unlock
     * starts it.
     */
    public void initialize() {
        synchronized (initLocks) {
            // Only the first call from state 4 goes on. Repeated calls while initializing,
            // initialized or failed return at once.
            if (state != 4) return;
            state = 1;
            // A locked network stays in state 1 with `initStarted` false, so subscribers keep
            // queueing until the last unlock restarts it.
            if (initLocks.containsKey(net)) return;
            initStarted = true;
        }
        try {
            // Runs outside the lock, so a slow SDK start does not block other adapters waiting on
            // `initLocks`. Anything it throws becomes a failed start (state 2) carrying the
            // throwable's text.
            initMain();
        } catch (Throwable e) {
            onInitialized(false, e.toString());
        }
    }

    /**
     * The listener hears onMediationInitialized once, at once if initialization already ended.
     */
    public void subscribeOnInit(@NotNull MediationInitListener listener) {
        synchronized (initLocks) {
            // Listeners queue while state is 1 or 4; for 0 or 2 they are called right away,
            // outside the lock.
            if (state == 1 || state == 4) {
                initListeners.add(listener);
                return;
            }
        }
        listener.onMediationInitialized(this);
    }

    public void onInitialized(boolean success, @NotNull String error) {
        ArrayList<MediationInitListener> listeners;
        synchronized (initLocks) {
            // Each call overwrites state and error; a second call finds the queue empty, so no
            // listener hears twice.
            state = success ? 0 : 2;
            errorMessage = error;
            // The queue is copied and cleared under the lock, then the copy is notified outside
            // it, so listeners may subscribe or call back into this adapter.
            listeners = new ArrayList<>(initListeners);
            initListeners.clear();
        }
        if (success) log("Initialized");
        else warning("Initialization failed: " + error);
        for (MediationInitListener listener : listeners) listener.onMediationInitialized(this);
    }

    /**
     * Reports success after a second, for SDKs without an init callback.
     */
    public void onInitializeDelayed() {
        onInitializeDelayed(1000L);
    }

    public void onInitializeDelayed(long delayMs) {
        // Always reports success with an empty error, posted through `CASHandler` after `delayMs`.
        CASHandler.INSTANCE.post(delayMs, () -> onInitialized(true, ""));
    }

    /**
     * Holds the initialization of another network until unlockInitializeNetwork.
     */
    public final void lockInitializeNetwork(@NotNull String name) {
        synchronized (initLocks) {
            Integer count = initLocks.get(name);
            // Counts per name, so each lock needs one matching unlock; two locks give a count of
            // 2.
            initLocks.put(name, count == null ? 1 : count + 1);
        }
    }

    public final void unlockInitializeNetwork(@NotNull String name) {
        synchronized (initLocks) {
            // With count 2 the entry goes back as 1 and the method returns. With count 1, or no
            // entry at all, it stays removed and the held adapter is restarted.
            Integer count = initLocks.remove(name);
            if (count != null && count > 1) {
                initLocks.put(name, count - 1);
                return;
            }
        }
        MediationAdapter held = MediationAdapterRegistry.INSTANCE.getAdapter(name);
        // Only an adapter whose `initialize` was called while locked (state 1, `initStarted`
        // false) is restarted. Its state is reset to 4 because `initialize` returns for any other
        // state. An adapter never asked to start stays at 4 and starts on its own `initialize`
        // call.
        if (held != null && held.state == 1 && !held.initStarted) {
            held.state = 4;
            held.initialize();
        }
    }
}
