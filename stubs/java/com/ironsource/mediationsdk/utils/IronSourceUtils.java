// Stand-in for the IronSource SDK's utilities (com.ironsource.mediationsdk.utils.IronSourceUtils): its version.
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {
    public static String getSDKVersion() { return "7.1.11"; }
}
