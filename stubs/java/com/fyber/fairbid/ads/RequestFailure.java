// Stand-in for the FairBid (Fyber) SDK: why a request failed.
package com.fyber.fairbid.ads;

public enum RequestFailure { UNKNOWN, NO_FILL }
