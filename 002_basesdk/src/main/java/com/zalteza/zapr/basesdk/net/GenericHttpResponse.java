/*
 * Result holder filled by NetworkRequestWorker; error starts as the generic undefined error and is
 * overwritten on failure.
 */
package com.zalteza.zapr.basesdk.net;

public class GenericHttpResponse {

    public boolean isRequestSuccessful = false;

    public String getHttpResponseMessage;
    public int httpResponseCode;

    public String responseData;
    public String contentType;

    public GenericHttpRequest originalHttpRequest;
    public NetworkError error = new NetworkError();
}
