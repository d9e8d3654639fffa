// Stand-in for the Kidoz SDK: the step before initialization.
package com.kidoz.sdk.api.general.utils;

import android.content.Context;

public class Utils {
    private static Context appContext;

    public static void preInitiate(Context context) { appContext = context.getApplicationContext(); }
}
