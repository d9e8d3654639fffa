// Stand-in for the FairBid (Fyber) SDK: the global banner listener.
package com.fyber.fairbid.ads;

import com.fyber.fairbid.ads.banner.BannerListener;

public class Banner {
    private static BannerListener listener;

    public static void setBannerListener(BannerListener listener) { Banner.listener = listener; }

    public static BannerListener getBannerListener() { return listener; }
}
