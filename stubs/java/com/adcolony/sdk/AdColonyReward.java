// Stand-in for the AdColony SDK's reward event (com.adcolony.sdk.AdColonyReward).
package com.adcolony.sdk;

public class AdColonyReward {
    AdColonyReward() {}
}
