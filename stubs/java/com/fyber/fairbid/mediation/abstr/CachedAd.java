// Stand-in for the FairBid (Fyber) SDK: an ad ready to be shown.
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.mediation.request.MediationRequest;

public interface CachedAd {
    boolean isAvailable();

    AdDisplay show(MediationRequest request);
}
