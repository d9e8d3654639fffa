// Stand-in for the SuperAwesome SDK: initialization and the posting of events. Tests may set
// failNextLoad to make the next ad load (any format) report adEmpty.
package tv.superawesome.sdk.publisher;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class AwesomeAds {
    public static boolean failNextLoad;
    private static Application application;
    private static boolean loggingEnabled;

    public static void init(Application app, boolean loggingEnabled) {
        application = app;
        AwesomeAds.loggingEnabled = loggingEnabled;
    }

    static void post(Runnable action) { new Handler(Looper.getMainLooper()).post(action); }

    /** Takes the next load: false when it is to fail. */
    static boolean fill() {
        boolean fill = !failNextLoad;
        failNextLoad = false;
        return fill;
    }
}
