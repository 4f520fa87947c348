/*
 * Mutable description of one HTTP call: base URL, method, body, query parameters, headers,
 * timeouts and two flags that NetworkRequestWorker reads when it opens the connection. Parameters
 * and headers live in maps owned by the instance and handed out by reference, so callers and
 * subclasses edit them in place. getCompleteRequestUrl joins the base URL with the non-empty query
 * values each time it is called.
 */
package com.zalteza.zapr.basesdk.net;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class GenericHttpRequest {

    public String requestBaseUrl;
    /**
     * The worker uppercases this value and falls back to GET when it is null or empty.
     */
    public String httpMethod = "GET";
    public String postData;
    public String tag;

    private HashMap<String, String> requestQueryParameters = new HashMap<>();
    private HashMap<String, String> requestHeaders = new HashMap<>();

    /**
     * Both timeouts are in milliseconds as passed to HttpURLConnection, so 30000 is thirty
     * seconds.
     */
    public int readTimeout = 30000;
    public int connectionTimeout = 30000;

    public boolean useGzipForPostUpload = false;
    /**
     * When true the worker URL-encodes each non-null header value with UTF-8 before setting it.
     */
    public boolean encodeHeaders = false;

    /**
     * @return String complete request url with query params if any
     */
    public String getCompleteRequestUrl() {

        // A null requestBaseUrl makes this constructor throw, which is why toString checks it
        // before calling here.
        StringBuilder completeUrlBuf = new StringBuilder(requestBaseUrl);

        if (requestQueryParameters != null && requestQueryParameters.size() > 0) {
            // No "?" is added when the base URL already holds a query string.
            if (!requestBaseUrl.contains("?")) {
                completeUrlBuf.append("?");
            }

            // HashMap iteration order is unspecified, so parameters may appear in any order;
            // entries whose value is null or empty are dropped, and only the value is URL-encoded,
            // not the key.
            for (String key : requestQueryParameters.keySet()) {
                String value = requestQueryParameters.get(key);
                if (!TextUtils.isEmpty(value)) {
                    completeUrlBuf.append("&");
                    completeUrlBuf.append(key);
                    completeUrlBuf.append("=");
                    try {
                        completeUrlBuf.append(URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return completeUrlBuf.toString();
    }

    /**
     * Adds a query parameter to the request to be appended to the base url
     *
     * @param parameterName String name of the parameter
     * @param value         String value associated with the parameter
     */
    public void addRequestQueryParameter(String parameterName, String value) {
        requestQueryParameters.put(parameterName, value);
    }

    /**
     * Removes the query parameter from the url
     *
     * @param parameterName The query parameter name to be removed
     */
    public void removeRequestQueryParameter(String parameterName) {
        requestQueryParameters.remove(parameterName);
    }

    /**
     * @return HashMap<String, String> map containing all the request query parameters
     */
    public HashMap<String, String> getRequestQueryParameters() {
        // Returns the live map, so changes made through it alter the URL built later.
        return requestQueryParameters;
    }

    /**
     * Adds a request header to the request
     *
     * @param headerKey   String name of the header
     * @param headerValue String value associated with the header
     */
    public void addRequestHeader(String headerKey, String headerValue) {
        requestHeaders.put(headerKey, headerValue);
    }

    public void removeRequestHeader(String headerKey) {
        requestHeaders.remove(headerKey);
    }

    /**
     * @return HashMap<String, String> containing all the request headers to be sent
     */
    public HashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public boolean isGzipUsedForPostUpload() {
        return useGzipForPostUpload;
    }

    public void setUseGzipForPostUpload(boolean useGzipForPostUpload) {
        this.useGzipForPostUpload = useGzipForPostUpload;
    }

    /**
     * @return String String representation of the request
     */
    @Override
    public String toString() {

        return "URL: " + (requestBaseUrl != null ? getCompleteRequestUrl() : "") +
                " Method: " + httpMethod +
                " Headers: " + requestHeaders.toString() +
                " ReadTimeout: " + readTimeout +
                " ConnTimeout: " + connectionTimeout +
                " EncodeHeaders: " + encodeHeaders +
                " UsingGzip: " + isGzipUsedForPostUpload();
    }
}
