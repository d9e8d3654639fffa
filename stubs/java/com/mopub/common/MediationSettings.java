// Stand-in for the MoPub SDK's per-network rewarded settings (com.mopub.common.MediationSettings).
package com.mopub.common;

public interface MediationSettings {
}
