/*
 * Logs the outcome of tracker requests. Both callbacks only log, with the request's complete URL,
 * so a failed impression or click tracker is neither retried nor reported to anyone.
 */
package com.zalteza.zapr.bannersdk.net;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkError;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;

public class TrackerNetRequestListener implements NetworkRequestListener {

    private final static String TAG = TrackerNetRequestListener.class.getSimpleName();

    public void onNetworkRequestComplete(GenericHttpResponse response, GenericHttpRequest originalHttpRequest) {

        Log.i(TAG, "Tracker fired successfully: " + originalHttpRequest.getCompleteRequestUrl());
    }

    public void onNetworkErrorOccurred(NetworkError error, GenericHttpRequest originalHttpRequest) {

        // The failure is logged with the error details and URL; nothing reaches the ad or its
        // listener.
        Log.e(TAG, "Tracker failed! Error: " + error.getErrorDetails() + " URL: " + originalHttpRequest.getCompleteRequestUrl());
    }

}
