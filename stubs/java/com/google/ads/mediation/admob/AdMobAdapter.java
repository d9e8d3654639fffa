// Stand-in for the Google Mobile Ads AdMob adapter class (com.google.ads.mediation.admob.AdMobAdapter),
// used only as the key of a request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
