// Stand-in for the Unity Ads SDK's banner error codes (com.unity3d.services.banners.BannerErrorCode).
package com.unity3d.services.banners;

public enum BannerErrorCode { NO_FILL }
