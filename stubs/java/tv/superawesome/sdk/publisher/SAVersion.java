// Stand-in for the SuperAwesome SDK: its version.
package tv.superawesome.sdk.publisher;

public class SAVersion {
    /**
     * Fixed here, unlike the SDK, which gives its own version.
     */
    private static String getVersion() { return "8.0.0"; }

    public static String getSDKVersion(String pluginName) {
        return (pluginName == null ? "android" : pluginName) + "_" + getVersion();
    }
}
