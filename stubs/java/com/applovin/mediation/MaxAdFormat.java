// Stand-in for the AppLovin MAX banner formats (com.applovin.mediation.MaxAdFormat).
package com.applovin.mediation;

/**
 * Only banner formats here, unlike the SDK.
 */
public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER");
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
