// Stand-in for the Vungle SDK's plugin info: keeps the wrapper framework reported to it.
package com.vungle.warren;

public class Plugin {
    private static String wrapperInfo;

    public static void addWrapperInfo(VungleApiClient.WrapperFramework framework, String version) {
        wrapperInfo = framework.name() + "/" + version;
    }
}
