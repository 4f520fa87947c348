/*
 * Plain holder for a location fix; EventsManager turns its timestamp into an age in seconds and
 * sends the other fields unchanged.
 */
package com.zalteza.zapr.basesdk.model;

/**
 * A location fix: degrees, the fix time in milliseconds since the epoch and the accuracy in metres.
 */
public class LocationValue {

    public double latitude;
    public double longitude;
    public long timestamp;
    public float accuracy;

    public LocationValue(double latitude, double longitude, long timestamp, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.accuracy = accuracy;
    }
}
