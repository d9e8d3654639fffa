package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.basement.CASHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A banner placement whose view is put into a CASBannerView. refreshable: the banner view loads
 * the next ad after the refresh interval; refreshTimerPause holds that timer (e.g. while expanded).
 */
public abstract class MediationBannerAgent extends MediationAgent {
    private boolean refreshable;
    private AdSize size = AdSize.BANNER;
    private int loadedSizeIndex = 0;
    /**
     * Atomic so setRefreshTimerPause and readers on other threads see one value without a lock.
     */
    private final AtomicBoolean refreshPaused = new AtomicBoolean(false);

    public MediationBannerAgent() {
        this(true);
    }

    public MediationBannerAgent(boolean refreshable) {
        this.refreshable = refreshable;
    }

    @Nullable
    public abstract View getView();

    @Override
    public void requestAd() {
    }

    @Override
    public void showAd() {
    }

    public void hideAd() {
    }

    /**
     * The view was put on screen.
     */
    public void resume() {
        // Putting the view on screen counts as showing it; subclasses override showAd or resume.
        showAd();
    }

    /**
     * The view left the screen.
     */
    public void pause() {
        hideAd();
    }

    /**
     * Removes the view from its parent on the main thread.
     */
    public void detachView() {
        View view = getView();
        if (view == null) return;
        // The parent is changed on the main thread, and the view is captured first, so a later
        // change of getView does not matter.
        CASHandler.INSTANCE.main(() -> {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        });
    }

    public float onRefreshed() {
        return 0f;
    }

    @NotNull
    public AdSize getSize() {
        return size;
    }

    public void setSize(@NotNull AdSize size) {
        this.size = size;
    }

    /**
     * Sets loadedSizeIndex from the height: 0 banner, 1 leaderboard, 2 medium rectangle, -1 below
     * 50 dp.
     */
    public void validateSize() {
        int height = size.getHeight();
        // Heights in dp: 250 and up gives 2, 90 to 249 gives 1, 50 to 89 gives 0, and a 50 dp
        // banner gives 0.
        loadedSizeIndex = height > 249 ? 2 : height > 89 ? 1 : height > 49 ? 0 : -1;
    }

    public int getLoadedSizeIndex() {
        return loadedSizeIndex;
    }

    /**
     * Layout params of the size in pixels, centered.
     */
    @NotNull
    public RelativeLayout.LayoutParams createLayoutParams() {
        Context context = getContext();
        // Pixels are computed with the resumed Activity when there is one, else with the
        // application context.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.widthPixels(context), size.heightPixels(context));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    public void onAdWrongSize() {
        // A negative delay means the next request waits the default time.
        onAdFailedToLoad("Not supported size " + size, -1f);
    }

    public boolean getRefreshable() {
        return refreshable;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    @NotNull
    public AtomicBoolean getRefreshPaused() {
        return refreshPaused;
    }

    public boolean getRefreshTimerPause() {
        return refreshPaused.get();
    }

    public void setRefreshTimerPause(boolean pause) {
        refreshPaused.set(pause);
    }

    /**
     * No caller gives a meaning to this; always false.
     */
    public boolean isOverpriced() {
        return false;
    }
}
