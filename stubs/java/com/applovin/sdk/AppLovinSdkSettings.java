// Stand-in for the AppLovin SDK settings (com.applovin.sdk.AppLovinSdkSettings): keeps what is set.
package com.applovin.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings are kept without AppLovin's getters, such as isMuted.
 */
public class AppLovinSdkSettings {
    private boolean muted;
    private boolean verboseLogging;
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();

    public AppLovinSdkSettings(Context context) {}

    public void setMuted(boolean muted) { this.muted = muted; }

    public void setVerboseLogging(boolean verboseLogging) { this.verboseLogging = verboseLogging; }

    public void setTestDeviceAdvertisingIds(List<String> ids) { testDeviceAdvertisingIds = new ArrayList<>(ids); }
}
