// Stand-in for the SuperAwesome SDK: interstitial (display) ads by placement id.
package tv.superawesome.sdk.publisher;

import android.content.Context;

/**
 * Ignores each Context, and test mode changes nothing here.
 */
public class SAInterstitialAd {
    private static final SAFullscreenAds ads = new SAFullscreenAds(false);

    public static void enableTestMode() { ads.testMode = true; }

    public static void setListener(SAInterface listener) { ads.listener = listener; }

    public static void load(int placementId, Context context) { ads.load(placementId); }

    public static boolean hasAdAvailable(int placementId) { return ads.hasAdAvailable(placementId); }

    public static void play(int placementId, Context context) { ads.play(placementId); }
}
