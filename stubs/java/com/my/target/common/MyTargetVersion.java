// Stand-in for the myTarget SDK's version constant.
package com.my.target.common;

public class MyTargetVersion {
    public static final String VERSION = "5.14.1";
}
