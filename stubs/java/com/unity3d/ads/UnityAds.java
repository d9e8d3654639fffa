// Stand-in for the Unity Ads SDK's entry class (com.unity3d.ads.UnityAds): init, and load/show of interstitial and
// rewarded placements. A shown video ends on a later turn of the main looper,
// as skipped if its Activity finished meanwhile.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }
    /**
     * Each error enum holds one value here, while the SDK's load and show errors also include
     * INTERNAL_ERROR and others.
     */
    public enum UnityAdsLoadError { NO_FILL }
    public enum UnityAdsShowError { NOT_READY }
    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    /** Makes the next placement or banner load fail with NO_FILL. */
    public static boolean failNextLoad;

    private static final Set<String> loaded = new HashSet<>();
    private static boolean initialized;
    private static boolean debugMode;
    private static String gameId;
    private static boolean testMode;

    public static boolean isSupported() { return Build.VERSION.SDK_INT >= 19; }
    public static void setDebugMode(boolean value) { debugMode = value; }
    public static boolean isInitialized() { return initialized; }

    /**
     * The context and the per-placement flag are ignored, and init always succeeds, whereas the
     * SDK can report onInitializationFailed.
     */
    public static void initialize(Context context, String id, boolean test, boolean enablePerPlacementLoad,
                                  IUnityAdsInitializationListener listener) {
        gameId = id;
        testMode = test;
        post(() -> {
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        post(() -> {
            if (fail) listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
            else {
                loaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        boolean ready = loaded.remove(placementId);
        post(() -> {
            if (!ready) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            post(() -> listener.onUnityAdsShowComplete(placementId, activity.isFinishing()
                    ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED));
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
