/*
 * Manages one banner view for an Activity. The view is created on the main thread the first time
 * an ad is loaded or shown, and it is added to the activity's content. Size and position changes
 * can arrive from worker threads. They are stored in fields and applied to the view if it exists,
 * otherwise when the view is created. Placement combines a gravity from the position code with
 * display-cutout margins. Showing and hiding are Runnables that change the view.
 */
package com.cleversolutions.ads.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.LoadingManagerMode;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.android.CASBannerView;
import com.cleversolutions.basement.CASHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BannerWrapper {
    private static final int AD_POSITION_TOP_CENTER = 0;
    private static final int AD_POSITION_TOP_LEFT = 1;
    private static final int AD_POSITION_TOP_RIGHT = 2;
    private static final int AD_POSITION_BOTTOM_CENTER = 3;
    private static final int AD_POSITION_BOTTOM_LEFT = 4;
    private static final int AD_POSITION_BOTTOM_RIGHT = 5;

    /**
     * Volatile because setBannerPositionId writes it from a worker thread, and getLayoutParams
     * reads it on the main thread.
     */
    private volatile int activePos = AD_POSITION_BOTTOM_CENTER;
    public @Nullable
    CASBannerView view;
    private @NotNull
    final MediationManager manager;
    private @NotNull
    final Activity activity;

    /**
     * Read by createBannerView, so a size chosen before the view exists still takes effect.
     */
    public @NotNull AdSize activeSize = AdSize.BANNER;
    /**
     * When true, on API 28 or higher, the banner gets margins from the display cutout.
     */
    public boolean isNeedSafeInsets = true;

    /**
     * Unless the loading mode is Manual, construction starts a load, which creates the view on the
     * main thread.
     */
    public BannerWrapper(@NotNull MediationManager manager, @NotNull Activity activity) {
        this.manager = manager;
        this.activity = activity;
        // No automatic first load in the manual loading mode
        if (CAS.getSettings().getLoadingMode() != LoadingManagerMode.Manual.ordinal())
            loadNextAd();
    }

    @WorkerThread
    public final void loadNextAd() {
        if (this.view == null) {
            // Create the banner view on the main thread and add it to the view hierarchy
            CASHandler.INSTANCE.main(() -> {
                // An earlier posted load may have created the view already.
                if (this.view == null) {
                    createBannerView();
                    // A view created only to load stays hidden until showRunnable makes it
                    // visible.
                    this.view.setVisibility(View.GONE);
                }
                this.view.loadNextAd();
            });
            return;
        }

        // Once the view exists, loading is requested from the calling thread without posting.
        this.view.loadNextAd();
    }

    @WorkerThread
    public final void setBannerSizeId(int typeId) {
        AdSize targetSize;
        // Ids 1 to 5 map to sizes. Any other id, such as 0, logs a warning and keeps the current
        // size.
        switch (typeId) {
            case 1:
                targetSize = AdSize.BANNER;
                break;
            case 2:
                targetSize = AdSize.getAdaptiveBannerInScreen(activity);
                break;
            case 3:
                targetSize = AdSize.getSmartBanner(activity);
                break;
            case 4:
                targetSize = AdSize.LEADERBOARD;
                break;
            case 5:
                targetSize = AdSize.MEDIUM_RECTANGLE;
                break;
            default:
                Log.w("CAS", "Unity bridge call change banner size with unknown id: " + typeId);
                return;
        }

        // Updates only on a real change. With no view yet, the stored size is applied later by
        // createBannerView.
        if (!targetSize.equals(this.activeSize)) {
            this.activeSize = targetSize;
            if (this.view != null) {
                this.view.setSize(targetSize);
            }
        }
    }

    @WorkerThread
    public final void setBannerPositionId(int positionId) {
        // Out-of-range codes fall back to bottom center; for example, 7 becomes 3.
        if (positionId < 0 || positionId > AD_POSITION_BOTTOM_RIGHT) {
            positionId = BannerWrapper.AD_POSITION_BOTTOM_CENTER;
        }
        this.activePos = positionId;
        // The layout change is posted because it touches the view.
        CASHandler.INSTANCE.main(refreshPositionRunnable);
    }

    @MainThread
    private void createBannerView() {
        this.view = new CASBannerView(activity, manager);
        this.view.setContentCallback(listener);
        this.view.setBackgroundColor(Color.TRANSPARENT);
        this.view.setGravity(Gravity.CENTER);
        this.view.setSize(activeSize);
        // The view is placed over the activity content, using the current position and insets.
        this.activity.addContentView(this.view, getLayoutParams());
    }

    // Callbacks
    public AdCallbackWrapper listener;


    /**
     * Show the ad view earlier loaded with all pre-set params.
     */
    public final Runnable showRunnable = () -> {
        if (this.view != null) {
            // The listener is attached again on every show, so a listener assigned after the view
            // was created is still used.
            this.view.setContentCallback(this.listener);
            this.view.setVisibility(View.VISIBLE);
        } else {
            createBannerView();
        }
        // Position and insets are recomputed on every show, since they may have changed while the
        // view was hidden.
        this.view.setLayoutParams(getLayoutParams());
    };

    /**
     * Hide the ad view from the screen.
     */
    public final Runnable hideRunnable = () -> {
        // GONE takes the view out of layout but keeps it and its ad for the next show.
        if (this.view != null)
            this.view.setVisibility(View.GONE);
    };

    /**
     * Set the layout params for the visible ad view.
     */
    private final Runnable refreshPositionRunnable = () -> {
        // A hidden view is skipped; showRunnable sets its params when it appears again.
        if (this.view != null && this.view.getVisibility() == View.VISIBLE)
            this.view.setLayoutParams(getLayoutParams());
    };

    private FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int pos = this.activePos;
        lp.gravity = getLayoutGravityForPositionCode(pos);
        // Cutout insets are only available from API 28.
        if (isNeedSafeInsets && Build.VERSION.SDK_INT >= 28) {
            Window window = activity.getWindow();
            if (window != null) {
                WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        // When there is a cutout, the bottom and side insets are always applied,
                        // and the top inset is applied only for top positions. For example, a
                        // top-left banner with a top inset of 80 gets topMargin 80, while a
                        // bottom-center banner keeps topMargin 0.
                        lp.bottomMargin = displayCutout.getSafeInsetBottom();
                        lp.rightMargin = displayCutout.getSafeInsetRight();
                        lp.leftMargin = displayCutout.getSafeInsetLeft();
                        if (pos == AD_POSITION_TOP_LEFT ||
                                pos == AD_POSITION_TOP_RIGHT ||
                                pos == AD_POSITION_TOP_CENTER) {
                            lp.topMargin = displayCutout.getSafeInsetTop();
                        }
                    }
                }
            }
        }
        return lp;
    }

    @SuppressLint("RtlHardcoded")
    private int getLayoutGravityForPositionCode(int code) {
        switch (code) {
            case AD_POSITION_TOP_LEFT:
                return Gravity.LEFT | Gravity.TOP;
            case AD_POSITION_TOP_RIGHT:
                return Gravity.RIGHT | Gravity.TOP;
            case AD_POSITION_TOP_CENTER:
                return Gravity.CENTER | Gravity.TOP;
            case AD_POSITION_BOTTOM_LEFT:
                return Gravity.LEFT | Gravity.BOTTOM;
            case AD_POSITION_BOTTOM_RIGHT:
                return Gravity.RIGHT | Gravity.BOTTOM;
            // Covers bottom center and any other code.
            default:
                return Gravity.CENTER | Gravity.BOTTOM;
        }
    }
}
