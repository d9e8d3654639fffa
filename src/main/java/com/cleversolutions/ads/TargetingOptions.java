/*
 * Plain mutable holder of age, gender and an optional location. The setters store values without
 * any range check.
 */
package com.cleversolutions.ads;

import android.location.Location;

import org.jetbrains.annotations.Nullable;

/**
 * Audience data sent with ad requests. age 0 and gender 0 are unknown; gender 1 male, 2 female.
 */
public class TargetingOptions {
    /**
     * Starts at 0, which means unknown.
     */
    private int age;
    private int gender;
    /**
     * Stays null until a location is set.
     */
    @Nullable
    private Location location;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    @Nullable
    public Location getLocation() {
        return location;
    }

    public void setLocation(@Nullable Location location) {
        this.location = location;
    }
}
