package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives adapters the application context and the current Activity.
 */
public interface ContextService {
    @NotNull
    Context getContext();

    @NotNull
    Application getApplication();

    /**
     * @throws android.content.ActivityNotFoundException when no Activity is resumed
     */
    @NotNull
    Activity getActivity();

    /**
     * Use this where no resumed Activity is acceptable, since getActivity throws in that case.
     */
    @Nullable
    Activity getActivityOrNull();
}
