// Stand-in for a Google Mobile Ads request (com.google.android.gms.ads.AdRequest): network extras and location.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> extras;
    private final Location location;

    private AdRequest(Builder builder) {
        extras = new HashMap<>(builder.extras);
        location = builder.location;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();
        private Location location;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
