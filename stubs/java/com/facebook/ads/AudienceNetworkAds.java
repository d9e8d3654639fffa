// Stand-in for the Audience Network (Facebook) SDK: initialization. Tests may set failNextLoad
// to make the next ad load (any format) report no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class AudienceNetworkAds {
    public static boolean failNextLoad;
    private static boolean initialized;

    public static boolean isInitialized(Context context) { return initialized; }

    public static InitSettingsBuilder buildInitSettings(Context context) { return new InitSettingsBuilder(); }

    static void post(Runnable action) { new Handler(Looper.getMainLooper()).post(action); }

    /** Takes the next load: false when it is to fail. */
    static boolean fill(String placementId, AdLoadConfig<?> config) {
        Log.d("AudienceNetwork", "Load " + placementId + (config.bid == null ? "" : " with bid " + config.bid));
        boolean fill = !failNextLoad;
        failNextLoad = false;
        return fill;
    }

    static AdError noFill() { return new AdError(1001, "No fill"); }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }

    public static class InitSettingsBuilder {
        private List<String> placementIds;
        private InitListener listener;

        public InitSettingsBuilder withPlacementIds(List<String> placementIds) {
            this.placementIds = placementIds;
            return this;
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Initialization always succeeds here, one main-looper pass later and without contacting
         * any server, while the SDK's InitResult can report a failure and its message.
         */
        public void initialize() {
            post(() -> {
                initialized = true;
                if (listener != null) listener.onInitialized(new InitResult() {
                    public boolean isSuccess() { return true; }

                    public String getMessage() { return "Initialized for " + placementIds; }
                });
            });
        }
    }
}
