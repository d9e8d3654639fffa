// Stand-in for the FairBid (Fyber) SDK: user gender.
package com.fyber.fairbid.user;

public enum Gender { MALE, FEMALE }
