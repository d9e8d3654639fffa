// Stand-in for an AppLovin communicator message (com.applovin.communicator.AppLovinCommunicatorMessage).
package com.applovin.communicator;

public class AppLovinCommunicatorMessage {
}
