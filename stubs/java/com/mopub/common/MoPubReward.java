// Stand-in for the MoPub SDK's reward (com.mopub.common.MoPubReward), handed to the rewarded completion callback.
package com.mopub.common;

public class MoPubReward {
}
