// Stand-in for the Vungle SDK's banner loader: loads like Vungle.loadAd and hands out one view per load.
package com.vungle.warren;

public class Banners {
    public static void loadBanner(String placementId, String markup, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.loadAd(placementId, markup, config, callback);
    }

    public static VungleBanner getBanner(String placementId, String markup, BannerAdConfig config, PlayAdCallback callback) {
        return Vungle.take(placementId, markup) ? new VungleBanner(Vungle.context, placementId, callback) : null;
    }
}
