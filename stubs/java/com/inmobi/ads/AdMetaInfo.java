// Stand-in for the InMobi SDK's ad meta info (com.inmobi.ads.AdMetaInfo): the bid and its details.
package com.inmobi.ads;

import org.json.JSONObject;

public class AdMetaInfo {
    private final double bid;
    private final JSONObject bidInfo;

    public AdMetaInfo(double bid, JSONObject bidInfo) {
        this.bid = bid;
        this.bidInfo = bidInfo;
    }

    public double getBid() { return bid; }
    public JSONObject getBidInfo() { return bidInfo; }

    /**
     * Every ad gets the bid set in InMobiSdk.bidPrice, not a price from an auction, plus a bid
     * info of only placement id, bid and source name.
     */
    static AdMetaInfo forPlacement(long placementId) {
        double bid = com.inmobi.sdk.InMobiSdk.bidPrice;
        JSONObject info = new JSONObject();
        try {
            info.put("placementId", placementId).put("bid", bid).put("adSourceName", "InMobi");
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
        return new AdMetaInfo(bid, info);
    }
}
