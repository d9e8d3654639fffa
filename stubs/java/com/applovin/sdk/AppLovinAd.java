// Stand-in for an AppLovin ad (com.applovin.sdk.AppLovinAd).
package com.applovin.sdk;

public interface AppLovinAd {
}
