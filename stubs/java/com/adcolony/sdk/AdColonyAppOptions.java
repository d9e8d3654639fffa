// Stand-in for the AdColony SDK's app options (com.adcolony.sdk.AdColonyAppOptions): keeps what is set.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public static final String GDPR = "GDPR";
    public static final String CCPA = "CCPA";
    public static final String COPPA = "COPPA";

    /**
     * Stored values are never read back, and AdColony.configure here ignores options, unlike the
     * SDK, which applies them.
     */
    private final Map<String, Object> values = new HashMap<>();

    private AdColonyAppOptions put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) { return put("test_mode", enabled); }

    public AdColonyAppOptions setKeepScreenOn(boolean keepScreenOn) { return put("keep_screen_on", keepScreenOn); }

    public AdColonyAppOptions setMultiWindowEnabled(boolean enabled) { return put("multi_window", enabled); }

    public AdColonyAppOptions setOriginStore(String store) { return put("origin_store", store); }

    public AdColonyAppOptions setUserID(String userId) { return put("user_id", userId); }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) { return put(framework + "_required", required); }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) { return put(framework + "_consent", consent); }
}
