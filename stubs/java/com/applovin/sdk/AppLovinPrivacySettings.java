// Stand-in for the AppLovin privacy settings (com.applovin.sdk.AppLovinPrivacySettings): keeps what is set.
package com.applovin.sdk;

import android.content.Context;

/**
 * These values are stored without AppLovin's getters, so nothing reads them back.
 */
public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;
    private static boolean ageRestrictedUser;

    public static void setHasUserConsent(boolean consent, Context context) { hasUserConsent = consent; }

    public static void setDoNotSell(boolean value, Context context) { doNotSell = value; }

    public static void setIsAgeRestrictedUser(boolean value, Context context) { ageRestrictedUser = value; }
}
