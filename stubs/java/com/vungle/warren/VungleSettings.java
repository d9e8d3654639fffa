// Stand-in for the Vungle SDK's init settings and their builder.
package com.vungle.warren;

public class VungleSettings {
    boolean androidIdOptOut, bannerRefreshDisabled;
    long minimumSpaceForAd, minimumSpaceForInit;

    public static class Builder {
        private final VungleSettings settings = new VungleSettings();

        public Builder setAndroidIdOptOut(boolean optOut) { settings.androidIdOptOut = optOut; return this; }
        public Builder setMinimumSpaceForAd(long bytes) { settings.minimumSpaceForAd = bytes; return this; }
        public Builder setMinimumSpaceForInit(long bytes) { settings.minimumSpaceForInit = bytes; return this; }
        public Builder disableBannerRefresh() { settings.bannerRefreshDisabled = true; return this; }
        public VungleSettings build() { return settings; }
    }
}
