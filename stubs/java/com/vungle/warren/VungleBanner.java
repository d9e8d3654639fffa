// Stand-in for the Vungle SDK's banner view: rendering reports start and viewed, destroying reports the end.
package com.vungle.warren;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class VungleBanner extends RelativeLayout {
    private final String placementId;
    private PlayAdCallback callback;
    private boolean adVisible, lifeCycleManagementDisabled;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
    }

    /**
     * Visibility is only stored here, whereas the SDK's banner pauses or resumes the ad with it.
     */
    public void setAdVisibility(boolean visible) { adVisible = visible; }
    public void disableLifeCycleManagement(boolean disable) { lifeCycleManagementDisabled = disable; }

    public void renderAd() {
        if (callback == null) return;
        callback.onAdStart(placementId);
        callback.onAdViewed(placementId);
    }

    public void destroyAd() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (callback != null) callback.onAdEnd(placementId);
        callback = null;
    }
}
