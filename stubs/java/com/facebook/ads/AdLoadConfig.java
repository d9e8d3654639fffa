// Stand-in for the Audience Network (Facebook) SDK: the load config that buildLoadAdConfig()
// returns (builder and built config in one; withBid changes it in place).
package com.facebook.ads;

public class AdLoadConfig<L extends AdListener> {
    L listener;
    String bid;

    public AdLoadConfig<L> withAdListener(L listener) {
        this.listener = listener;
        return this;
    }

    public AdLoadConfig<L> withBid(String bid) {
        this.bid = bid;
        return this;
    }

    public AdLoadConfig<L> build() { return this; }
}
