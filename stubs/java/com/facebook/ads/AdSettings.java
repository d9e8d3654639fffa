// Stand-in for the Audience Network (Facebook) SDK: privacy settings.
package com.facebook.ads;

import com.facebook.ads.internal.settings.AdInternalSettings;

/**
 * These settings are only stored here, while the SDK applies them to its ad requests.
 */
public class AdSettings {
    public static boolean mixedAudience;

    public static void setDataProcessingOptions(String[] options) {
        AdInternalSettings.setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        AdInternalSettings.setDataProcessingOptions(options, country, state);
    }

    public static void setMixedAudience(boolean mixed) { mixedAudience = mixed; }
}
