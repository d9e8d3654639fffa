// Stand-in for the Audience Network (Facebook) SDK: the bidder token sent with bid requests.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public class BidderTokenProvider {
    private static String token;

    public static synchronized String getBidderToken(Context context) {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
