// Stand-in for the Audience Network (Facebook) SDK: where the data processing options are kept
// (other adapters set them by reflection).
package com.facebook.ads.internal.settings;

public class AdInternalSettings {
    public static String[] dataProcessingOptions = new String[0];
    public static int dataProcessingCountry;
    public static int dataProcessingState;

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
