// Stand-in for the InMobi SDK's preload manager (com.inmobi.ads.PreloadManager): fetch (bid), then load the fetched ad.
package com.inmobi.ads;

public interface PreloadManager {
    void preload();
    void load();
}
