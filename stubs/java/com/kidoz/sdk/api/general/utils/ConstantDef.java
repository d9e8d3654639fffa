// Stand-in for the Kidoz SDK: its debug switch.
package com.kidoz.sdk.api.general.utils;

public class ConstantDef {
    private static boolean debugMode;

    public static void setDGM(boolean debug) { debugMode = debug; }
}
