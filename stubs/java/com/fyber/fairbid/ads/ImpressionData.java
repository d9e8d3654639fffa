// Stand-in for the FairBid (Fyber) SDK: data of a loaded or shown ad (revenue from FairBid.netPayout).
package com.fyber.fairbid.ads;

import com.fyber.FairBid;

public class ImpressionData {
    public enum PriceAccuracy { UNDISCLOSED, PROGRAMMATIC }

    private final double netPayout = FairBid.netPayout;

    public String getDemandSource() { return "FairBid"; }

    public double getNetPayout() { return netPayout; }

    public PriceAccuracy getPriceAccuracy() { return netPayout < 0 ? PriceAccuracy.UNDISCLOSED : PriceAccuracy.PROGRAMMATIC; }

    public String getCurrency() { return "USD"; }
}
