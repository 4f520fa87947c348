/*
 * Configures a request as a GET of the given tracker URL, nothing more.
 */
package com.zalteza.zapr.basesdk.net;

/**
 * A plain GET of a tracker URL.
 */
public class TrackerRequest extends GenericHttpRequest {

    public TrackerRequest(String trackerUrl) {
        requestBaseUrl = trackerUrl;
        httpMethod = "GET";
    }
}
