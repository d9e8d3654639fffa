// Stand-in for the myTarget SDK's manager: init, debug flag, bidder token; holds the test switch for a failing load.
package com.my.target.common;

import android.content.Context;
import java.util.UUID;

public class MyTargetManager {
    /** Set by a test: the next ad load of any format reports no ad, then the switch turns off. */
    public static boolean failNextLoad;
    private static boolean debugMode;
    private static String session;

    public MyTargetManager() {}

    public static void setDebugMode(boolean enabled) { debugMode = enabled; }

    public static void initSdk(Context context) {
        if (session == null) session = UUID.randomUUID().toString();
    }

    /** Derived from the app package and this SDK session; empty before initSdk. */
    public static String getBidderToken(Context context) {
        return session == null ? "" : Integer.toHexString(context.getPackageName().hashCode()) + "-" + session;
    }

    /** Reads and clears the failing-load switch. */
    public static boolean takeFailure() {
        boolean fail = failNextLoad;
        failNextLoad = false;
        return fail;
    }
}
