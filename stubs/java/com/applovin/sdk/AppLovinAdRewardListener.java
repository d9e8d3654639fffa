// Stand-in for the AppLovin reward listener (com.applovin.sdk.AppLovinAdRewardListener).
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
