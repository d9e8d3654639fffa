// Stand-in for the FairBid (Fyber) SDK: the display of a cached ad.
package com.fyber.fairbid.common.lifecycle;

public class AdDisplay {
}
