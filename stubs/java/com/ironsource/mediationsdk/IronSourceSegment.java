// Stand-in for the IronSource SDK's user segment (com.ironsource.mediationsdk.IronSourceSegment).
package com.ironsource.mediationsdk;

public class IronSourceSegment {
    private int age;
    private String gender;

    public void setAge(int value) { age = value; }
    public void setGender(String value) { gender = value; }
}
