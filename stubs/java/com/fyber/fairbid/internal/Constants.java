// Stand-in for the FairBid (Fyber) SDK: ad types.
package com.fyber.fairbid.internal;

public class Constants {
    public enum AdType { BANNER }
}
