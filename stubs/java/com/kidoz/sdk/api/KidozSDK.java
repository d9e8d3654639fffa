// Stand-in for the Kidoz SDK: initialization (its result is posted on the default EventBus) and
// the banner. Tests may set failNextLoad to make the next ad load (any format) report no offers.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.general.EventMessage;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

import org.greenrobot.eventbus.EventBus;

public class KidozSDK {
    public static boolean failNextLoad;
    private static boolean initialised, loggingEnabled;
    private static String appId, token;

    public static String getSDKVersion() { return "8.9.2"; }

    public static boolean isInitialised() { return initialised; }

    public static void initialize(Context context, String appId, String token) {
        KidozSDK.appId = appId;
        KidozSDK.token = token;
        // Always posts INIT_SDK; the real SDK can post one of the failure types instead.
        post(() -> {
            initialised = true;
            EventBus.getDefault().post(new EventMessage(EventMessage.MessageType.INIT_SDK, appId));
        });
    }

    public static void setLoggingEnabled(boolean enabled) { loggingEnabled = enabled; }

    public static KidozBannerView getKidozBanner(Activity activity) { return new KidozBannerView(activity); }

    public static void registerPackageChangeReceiver(Activity activity) {
    }

    public static void unregisterPackageChangeReceiver(Activity activity) {
    }

    public static void post(Runnable action) { new Handler(Looper.getMainLooper()).post(action); }

    /** Takes the next load: false when it is to fail. */
    public static boolean fill() {
        boolean fill = !failNextLoad;
        failNextLoad = false;
        return fill;
    }
}
