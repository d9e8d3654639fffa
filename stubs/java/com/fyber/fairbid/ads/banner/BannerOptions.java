// Stand-in for the FairBid (Fyber) SDK: banner options (the container the banner goes in).
package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;

public class BannerOptions {
    ViewGroup container;

    public BannerOptions placeInContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public BannerOptions getInternalOptions() { return this; }
}
