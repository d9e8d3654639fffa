// Stand-in for the Unity Ads SDK's properties (com.unity3d.services.core.properties.SdkProperties): its version.
package com.unity3d.services.core.properties;

public class SdkProperties {
    public static String getVersionName() { return "3.7.5"; }
}
