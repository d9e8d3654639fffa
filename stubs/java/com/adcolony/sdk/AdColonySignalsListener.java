// Stand-in for the AdColony SDK's bidding-signals listener (com.adcolony.sdk.AdColonySignalsListener).
package com.adcolony.sdk;

public abstract class AdColonySignalsListener {
    public void onSuccess(String signals) {}

    public void onFailure() {}
}
