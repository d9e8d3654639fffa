// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk): one instance per SDK key; initializes
// on the main looper and serves zone ads through its ad service and MAX ads (com.applovin.mediation.ads).
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
    public static final String VERSION = "10.3.3";
    /** Makes the next zone or MAX ad load fail with no fill (204); it resets itself. */
    public static boolean failNextLoad;
    /** Revenue (USD per impression) of the MAX ads loaded next; below 0 means unknown. */
    public static double maxRevenue = 0.001;

    private static final Map<String, AppLovinSdk> instances = new HashMap<>();

    private final String sdkKey;
    private final AppLovinSdkSettings settings;
    private final AppLovinAdService adService = new AppLovinAdService();
    private String mediationProvider;
    private String userIdentifier;

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings) {
        this.sdkKey = sdkKey;
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) instances.put(sdkKey, sdk = new AppLovinSdk(sdkKey, settings));
        return sdk;
    }

    public void setMediationProvider(String provider) { mediationProvider = provider; }

    public void setUserIdentifier(String userId) { userIdentifier = userId; }

    public AppLovinSdkSettings getSettings() { return settings; }

    public AppLovinAdService getAdService() { return adService; }

    /**
     * Always succeeds here on the next main-looper turn, with none of the configuration fetch
     * AppLovin makes.
     */
    public void initializeSdk(SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration() {}));
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
