package com.zalteza.zapr.basesdk.net;

/**
 * To receive results of the Asynchronous network request.
 */
public interface NetworkRequestListener {

    /**
     * Called on network request success.
     * @param response GenericHttpResponse containing result of request.
     * @param request GenericHttpRequest the request executed.
     */
    void onNetworkRequestComplete(GenericHttpResponse response, GenericHttpRequest request);

    /**
     * Called on error during network request.
     * @param error NetworkError Describing the error.
     * @param request GenericHttpRequest the request executed.
     */
    void onNetworkErrorOccurred(NetworkError error, GenericHttpRequest request);
}
