// Stand-in for the Vungle SDK's banner configuration.
package com.vungle.warren;

public class BannerAdConfig extends AdConfig {
    public BannerAdConfig(AdConfig.AdSize adSize) { setAdSize(adSize); }
}
