// Stand-in for the IronSource SDK's activity holder (com.ironsource.environment.ContextProvider).
package com.ironsource.environment;

import android.app.Activity;

public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();
    private Activity activity;

    public static ContextProvider getInstance() { return instance; }
    public void updateActivity(Activity value) { activity = value; }
}
