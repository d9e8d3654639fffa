// Stand-in for the Kidoz SDK: its logger switch (a static field the adapter sets).
package com.kidoz.sdk.api.general.utils;

public class SDKLogger {
    public static boolean a;
}
