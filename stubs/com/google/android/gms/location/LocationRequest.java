/*
 * Stand-in for Google Play services' LocationRequest: how often and after how much movement
 * fixes are wanted. PRIORITY_HIGH_ACCURACY has Play services' value (100). The stand-in always
 * uses the GPS provider, and LocationManager has no fastest interval, so the priority and the
 * fastest interval are accepted without effect.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
