// Stand-in for the Audience Network (Facebook) SDK: its version, read by reflection.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.7.0";
}
