// Stand-in for the InMobi SDK's entry class (com.inmobi.sdk.InMobiSdk): keeps the settings and reports init.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public final class InMobiSdk {
    public enum LogLevel { NONE, DEBUG }
    public enum AgeGroup { BELOW_18 }
    public enum Education { HIGH_SCHOOL_OR_LESS }
    public enum Gender { MALE, FEMALE }

    /** Makes the next banner or interstitial load (or preload) fail with NO_FILL. */
    public static boolean failNextLoad;
    /** The bid a preload reports in AdMetaInfo. */
    public static double bidPrice = 1.0;

    private static LogLevel logLevel = LogLevel.NONE;
    private static int age;
    private static AgeGroup ageGroup;
    private static Education education;
    private static Gender gender;
    private static Location location;
    private static boolean muted;
    private static String accountId;
    private static JSONObject consent;

    /**
     * Always this fixed string here, whereas the InMobi SDK reports its own build.
     */
    public static String getVersion() { return "9.2.1"; }
    public static void setLogLevel(LogLevel level) { logLevel = level; }
    public static void setAge(int value) { age = value; }
    public static void setAgeGroup(AgeGroup value) { ageGroup = value; }
    public static void setEducation(Education value) { education = value; }
    public static void setGender(Gender value) { gender = value; }
    public static void setLocation(Location value) { location = value; }
    public static void setApplicationMuted(boolean value) { muted = value; }

    /**
     * Stores the account and consent and always reports success (a null error) on the main looper;
     * the InMobi SDK checks the account id and passes an Error when init fails.
     */
    public static void init(Context context, String account, JSONObject consentObject, SdkInitializationListener listener) {
        accountId = account;
        consent = consentObject;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }
}
