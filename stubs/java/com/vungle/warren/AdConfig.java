// Stand-in for the Vungle SDK's ad configuration.
package com.vungle.warren;

public class AdConfig {
    /**
     * These sizes carry no width or height, unlike the SDK's enum.
     */
    public enum AdSize { VUNGLE_MREC, BANNER, BANNER_SHORT, BANNER_LEADERBOARD }

    private boolean muted;
    private AdSize adSize;

    public void setMuted(boolean muted) { this.muted = muted; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
}
