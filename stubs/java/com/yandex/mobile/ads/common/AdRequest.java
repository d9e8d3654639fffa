// Stand-in for the Yandex Mobile Ads SDK's ad request and its builder of targeting values.
package com.yandex.mobile.ads.common;

import android.location.Location;

public class AdRequest {
    private String age, gender;
    private Location location;

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder setAge(String age) { request.age = age; return this; }
        public Builder setGender(String gender) { request.gender = gender; return this; }
        public Builder setLocation(Location location) { request.location = location; return this; }
        public AdRequest build() { return request; }
    }
}
