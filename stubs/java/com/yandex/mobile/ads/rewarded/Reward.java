// Stand-in for the Yandex Mobile Ads SDK's reward given by a rewarded ad.
package com.yandex.mobile.ads.rewarded;

/**
 * Empty here; the SDK's reward has an amount and a type.
 */
public class Reward {}
