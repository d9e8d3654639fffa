// Stand-in for the SuperAwesome SDK: video ads by placement id (played to the end, then closed).
package tv.superawesome.sdk.publisher;

import android.content.Context;

/**
 * Ignores Context, and the close-button and click-button settings are stored but never change how
 * play behaves.
 */
public class SAVideoAd {
    private static final SAFullscreenAds ads = new SAFullscreenAds(true);
    private static boolean closeButtonWarning, smallClickButton, closeButton;

    public static void enableTestMode() { ads.testMode = true; }

    public static void setListener(SAInterface listener) { ads.listener = listener; }

    public static void load(int placementId, Context context) { ads.load(placementId); }

    public static boolean hasAdAvailable(int placementId) { return ads.hasAdAvailable(placementId); }

    public static void setCloseButtonWarning(boolean warning) { closeButtonWarning = warning; }

    public static void enableSmallClickButton() { smallClickButton = true; }

    public static void enableCloseButton() { closeButton = true; }

    public static void play(int placementId, Context context) { ads.play(placementId); }
}
