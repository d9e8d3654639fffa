// Stand-in for the FairBid (Fyber) SDK: user data and privacy consent.
package com.fyber.fairbid.user;

import android.content.Context;
import android.location.Location;

import java.util.Date;

public class UserInfo {
    private static String iabUsPrivacyString;
    private static Boolean gdprConsent;
    private static Gender gender;
    private static Location location;
    private static Date birthDate;

    public static void setIabUsPrivacyString(String value, Context context) { iabUsPrivacyString = value; }

    public static void setGdprConsent(boolean consent, Context context) { gdprConsent = consent; }

    public static void setGender(Gender value) { gender = value; }

    public static void setLocation(Location value) { location = value; }

    public static void setBirthDate(Date value) { birthDate = value; }
}
