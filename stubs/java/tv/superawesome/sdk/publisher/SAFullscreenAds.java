// Stand-in for the SuperAwesome SDK: what SAInterstitialAd and SAVideoAd share, one per kind.
package tv.superawesome.sdk.publisher;

import java.util.HashSet;
import java.util.Set;

/**
 * Whether a placement fills is decided by AwesomeAds.fill(), not an ad server. Setting testMode
 * changes nothing in this stub.
 */
class SAFullscreenAds {
    private final boolean video;
    private final Set<Integer> available = new HashSet<>();
    SAInterface listener;
    boolean testMode;

    SAFullscreenAds(boolean video) { this.video = video; }

    void load(int placementId) {
        boolean fill = AwesomeAds.fill();
        AwesomeAds.post(() -> {
            if (fill) available.add(placementId);
            send(placementId, fill ? SAEvent.adLoaded : SAEvent.adEmpty);
        });
    }

    void play(int placementId) {
        boolean ready = available.remove(placementId);
        AwesomeAds.post(() -> {
            if (!ready) {
                send(placementId, SAEvent.adFailedToShow);
                return;
            }
            send(placementId, SAEvent.adShown);
            if (video) send(placementId, SAEvent.adEnded);
            send(placementId, SAEvent.adClosed);
        });
    }

    boolean hasAdAvailable(int placementId) { return available.contains(placementId); }

    private void send(int placementId, SAEvent event) {
        if (listener != null) listener.onEvent(placementId, event);
    }
}
