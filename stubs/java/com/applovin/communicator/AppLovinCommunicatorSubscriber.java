// Stand-in for the AppLovin communicator subscriber (com.applovin.communicator.AppLovinCommunicatorSubscriber).
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();

    void onMessageReceived(AppLovinCommunicatorMessage message);
}
