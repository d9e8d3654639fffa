// Stand-in for the myTarget SDK's reward given by a rewarded ad.
package com.my.target.ads;

public class Reward {}
