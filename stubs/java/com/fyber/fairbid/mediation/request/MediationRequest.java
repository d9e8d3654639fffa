// Stand-in for the FairBid (Fyber) SDK: a request for one placement.
package com.fyber.fairbid.mediation.request;

import com.fyber.fairbid.internal.Constants;

public class MediationRequest {
    private final Constants.AdType adType;
    private final int placementId;
    private int bannerRefreshInterval;

    public MediationRequest(Constants.AdType adType, int placementId) {
        this.adType = adType;
        this.placementId = placementId;
    }

    public void setBannerRefreshInterval(int seconds) { bannerRefreshInterval = seconds; }
}
