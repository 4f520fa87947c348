/*
 * Holds one WiFi network's identifiers, signal level and timestamp.
 */
package com.zalteza.zapr.datasdk.model;

/**
 * A WiFi network seen by the device: the connected one or a scan result.
 */
public class WifiDetails {

    public String ssid;
    public String bssid;
    /**
     * Signal level from 0 to 100.
     */
    public int signal;
    public long timestamp;

    @Override
    public String toString() {
        // Prints every field for logs; a null ssid or bssid appears as null inside the quotes.
        return "WifiDetails{ssid='" + ssid + "', bssid='" + bssid + "', signal=" + signal + ", timestamp=" + timestamp
                + "}";
    }
}
