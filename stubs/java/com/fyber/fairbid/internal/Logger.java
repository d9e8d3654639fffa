// Stand-in for the FairBid (Fyber) SDK: its log switches.
package com.fyber.fairbid.internal;

public class Logger {
    private static boolean debugLogging, automationLogging;

    public static void setDebugLogging(boolean enabled) { debugLogging = enabled; }

    public static void enableAutomationLogging() { automationLogging = true; }

    public static void disableAutomationLogging() { automationLogging = false; }
}
