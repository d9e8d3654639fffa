// Stand-in for the Vungle SDK's native (MREC) ad: renders one view, reports start and viewed once, and the end when finished.
package com.vungle.warren;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class VungleNativeAd {
    private final String placementId;
    private final View view;
    private PlayAdCallback callback;
    private boolean adVisible, started;

    VungleNativeAd(Context context, String placementId, PlayAdCallback callback) {
        this.placementId = placementId;
        this.callback = callback;
        view = new RelativeLayout(context);
    }

    public View renderNativeView() {
        if (!started && callback != null) {
            started = true;
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
        }
        return view;
    }

    /**
     * Visibility is only stored here, whereas the SDK's native ad pauses or resumes with it.
     */
    public void setAdVisibility(boolean visible) { adVisible = visible; }

    public void finishDisplayingAd() {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        if (callback != null) callback.onAdEnd(placementId);
        callback = null;
    }
}
