package com.cleversolutions.ads;

/**
 * Read-only status of one network unit: a waterfall agent or a bidding unit.
 */
public interface AdStatusHandler {
    String getNetwork();

    String getIdentifier();

    AdType getAdType();

    /**
     * How exact this is depends on getPriceAccuracy.
     */
    double getCpm();

    boolean isAdCached();

    String getError();

    /**
     * Free text meant for display.
     */
    String getStatus();

    /**
     * 0 floor price, 1 bid price, 2 undisclosed.
     */
    int getPriceAccuracy();

    String getVersionInfo();

    /**
     * Stops or resumes requests of this unit.
     */
    void toggleIgnoreMode();
}
