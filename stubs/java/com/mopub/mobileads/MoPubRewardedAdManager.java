// Stand-in for the MoPub SDK's rewarded ad manager (com.mopub.mobileads.MoPubRewardedAdManager): the current
// activity and the request parameters.
package com.mopub.mobileads;

import android.app.Activity;
import android.location.Location;

public class MoPubRewardedAdManager {
    private static Activity activity;

    public static void updateActivity(Activity value) { activity = value; }

    public static final class RequestParameters {
        public final String keywords;
        public final String userDataKeywords;
        public final Location location;

        public RequestParameters(String keywords, String userDataKeywords, Location location) {
            this.keywords = keywords;
            this.userDataKeywords = userDataKeywords;
            this.location = location;
        }
    }
}
