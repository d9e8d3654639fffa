// Stand-in for the myTarget SDK's privacy settings: keeps each flag as set (null until set).
package com.my.target.common;

public class MyTargetPrivacy {
    private static Boolean userConsent, ccpaUserConsent, userAgeRestricted;

    public static void setUserConsent(boolean consent) { userConsent = consent; }
    public static Boolean getUserConsent() { return userConsent; }
    public static void setCcpaUserConsent(boolean consent) { ccpaUserConsent = consent; }
    public static Boolean getCcpaUserConsent() { return ccpaUserConsent; }
    public static void setUserAgeRestricted(boolean restricted) { userAgeRestricted = restricted; }
    public static Boolean getUserAgeRestricted() { return userAgeRestricted; }
}
