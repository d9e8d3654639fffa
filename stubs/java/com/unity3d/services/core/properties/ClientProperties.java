// Stand-in for the Unity Ads SDK's client properties (com.unity3d.services.core.properties.ClientProperties).
package com.unity3d.services.core.properties;

import android.app.Activity;

public class ClientProperties {
    private static Activity activity;

    public static void setActivity(Activity value) { activity = value; }
}
