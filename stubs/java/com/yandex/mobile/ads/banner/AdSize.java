// Stand-in for the Yandex Mobile Ads SDK's banner size.
package com.yandex.mobile.ads.banner;

public class AdSize {
    private final int width, height;
    private final boolean flexible;

    public AdSize(int width, int height) { this(width, height, false); }

    private AdSize(int width, int height, boolean flexible) {
        this.width = width;
        this.height = height;
        this.flexible = flexible;
    }

    public static AdSize flexibleSize(int width, int height) { return new AdSize(width, height, true); }
}
