// Stand-in for an AdColony zone (com.adcolony.sdk.AdColonyZone): type 0 full screen (which may
// reward), 1 banner; valid when the zone was given to AdColony.configure.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneID;
    private final int zoneType;
    private final boolean valid;

    AdColonyZone(String zoneID, int zoneType, boolean valid) {
        this.zoneID = zoneID;
        this.zoneType = zoneType;
        this.valid = valid;
    }

    public String getZoneID() { return zoneID; }

    public int getZoneType() { return zoneType; }

    public boolean isValid() { return valid; }

    public boolean isRewarded() { return zoneType == 0; }
}
