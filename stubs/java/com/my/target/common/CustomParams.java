// Stand-in for the myTarget SDK's targeting parameters of one ad.
package com.my.target.common;

public class CustomParams {
    private int age, gender = -1;

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
}
