// Stand-in for the SuperAwesome SDK: a banner view.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class SABannerAd extends View {
    private SAInterface listener;
    private boolean testMode, loaded;
    private int placementId;

    public SABannerAd(Context context) { super(context); }

    public void setListener(SAInterface listener) { this.listener = listener; }

    public void setTestMode(boolean testMode) { this.testMode = testMode; }

    public void setColorTransparent() { setBackgroundColor(Color.TRANSPARENT); }

    public void load(int placementId) {
        this.placementId = placementId;
        boolean fill = AwesomeAds.fill();
        AwesomeAds.post(() -> {
            loaded = fill;
            if (listener != null) listener.onEvent(placementId, fill ? SAEvent.adLoaded : SAEvent.adEmpty);
        });
    }

    /**
     * Play only reports adShown or adFailedToShow, whereas the SDK's banner also draws the ad in
     * this view.
     */
    public void play(Context context) {
        boolean ready = loaded;
        AwesomeAds.post(() -> {
            if (listener != null) listener.onEvent(placementId, ready ? SAEvent.adShown : SAEvent.adFailedToShow);
        });
    }

    public boolean hasAdAvailable() { return loaded; }

    public void close() {
        loaded = false;
        listener = null;
    }
}
