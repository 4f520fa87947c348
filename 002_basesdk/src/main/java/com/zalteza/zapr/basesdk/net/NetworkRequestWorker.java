/*
 * Performs an HTTP request with HttpURLConnection and reports its outcome. As a Runnable, run
 * executes the request held from construction on the current thread, then invokes exactly one
 * listener callback: cancelled, failed or completed. executeHttpRequest can also be called
 * directly for a synchronous result; it throws no checked I/O exceptions but maps each failure to
 * an error code on the returned response. The cancel flag is shared between threads and read only
 * after the request finishes.
 */
package com.zalteza.zapr.basesdk.net;

import android.text.TextUtils;

import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

public class NetworkRequestWorker implements Runnable {

    private static final String TAG = NetworkRequestWorker.class.getSimpleName();

    private GenericHttpRequest mRequest;
    private NetworkRequestListener mRequestListener;
    /**
     * Volatile so a cancel set from another thread is seen by the thread running run.
     */
    private volatile boolean isCancelled = false;

    public NetworkRequestWorker(GenericHttpRequest request, NetworkRequestListener requestListener) {
        mRequest = request;
        mRequestListener = requestListener;
    }

    /**
     * Leaves request and listener null, so run on such an instance only logs an invalid-request
     * error and calls no listener; it is usable for direct calls to executeHttpRequest.
     */
    public NetworkRequestWorker() {

    }

    @Override
    public void run() {
        // The request always runs to completion before cancellation is checked, so cancelling
        // stops no traffic; it only turns the callback into a REQUEST_CANCELLED error, even when
        // the response succeeded.
        GenericHttpResponse response = executeHttpRequest(mRequest);

        if (isCancelled) {
            if (mRequestListener != null) {
                NetworkError error = new NetworkError(ErrorCodes.REQUEST_CANCELLED, "Request cancelled!");
                mRequestListener.onNetworkErrorOccurred(error, mRequest);
                Log.i(TAG, error.getErrorDetails());
            }
        } else if (!response.isRequestSuccessful) {
            if (mRequestListener != null) {
                mRequestListener.onNetworkErrorOccurred(response.error, mRequest);
            }
            // Logged even without a listener, unlike the cancellation message above.
            Log.i(TAG, response.error.getErrorDetails());
        } else {
            if (mRequestListener != null) {
                mRequestListener.onNetworkRequestComplete(response, mRequest);
            }
            Log.i(TAG, "Request successful");
            if (!TextUtils.isEmpty(response.responseData)) {
                Log.v(TAG, "Response: " + response.responseData);
            }
        }
    }

    public void setRequestCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    /**
     * Makes a HTTP request on the same thread as the caller with the given
     * {@link GenericHttpRequest}
     *
     * @param request {@link GenericHttpRequest} The request object
     * @return {@link GenericHttpResponse} The response object
     */
    public GenericHttpResponse executeHttpRequest(GenericHttpRequest request) {
        // Fields start at their defaults, so any failure leaves responseData and contentType null
        // and isRequestSuccessful false.
        GenericHttpResponse response = new GenericHttpResponse();

        // A null request, or an empty base URL with no query values, stops here with
        // INVALID_REQUEST before any connection is opened.
        if (request == null || TextUtils.isEmpty(request.getCompleteRequestUrl())) {
            response.isRequestSuccessful = false;
            response.error.errorCode = ErrorCodes.INVALID_REQUEST;
            response.error.errorMessage = "Invalid request / Invalid request URL";
            return response;
        }

        HttpURLConnection urlConnection = null;
        InputStream in = null;

        //make the request
        try {
            final String completeUrlString = request.getCompleteRequestUrl();

            URL url = new URL(completeUrlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            //add request headers if any
            if (request.getRequestHeaders() != null && request.getRequestHeaders().size() > 0) {
                for (String key : request.getRequestHeaders().keySet()) {
                    // A null value goes straight to setRequestProperty because URLEncoder.encode
                    // would throw on null.
                    if (request.encodeHeaders && request.getRequestHeaders().get(key) != null) {
                        urlConnection.setRequestProperty(
                            key,
                            URLEncoder.encode(request.getRequestHeaders().get(key), "UTF-8"));
                    } else {
                        urlConnection.setRequestProperty(key, request.getRequestHeaders().get(key));
                    }
                }
            }

            if (request.isGzipUsedForPostUpload()) {
                urlConnection.setRequestProperty("Content-Encoding", "gzip");
            }

            urlConnection.setReadTimeout(request.readTimeout);
            urlConnection.setConnectTimeout(request.connectionTimeout);

            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);

            String expectedHttpMethod = "GET";
            if (!TextUtils.isEmpty(request.httpMethod)) {
                // An unsupported method name makes setRequestMethod throw ProtocolException, an
                // IOException, which ends in the NETWORK_ERROR handler below.
                expectedHttpMethod = request.httpMethod.toUpperCase();
            }

            urlConnection.setRequestMethod(expectedHttpMethod);

            // Only a POST with non-null postData sends a body; for other methods postData is
            // ignored and connect opens the connection without output.
            if (urlConnection.getRequestMethod().equals("POST") && request.postData != null) {
                urlConnection.setDoOutput(true);

                if (!request.isGzipUsedForPostUpload()) {
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(request.postData);
                    wr.flush();
                    wr.close();
                } else {
                    Log.i(TAG, "Uploading gzip compressed data");
                    // Closing the gzip stream writes the gzip trailer; the body is encoded as
                    // UTF-8 before compression.
                    GZIPOutputStream gzos = new GZIPOutputStream(urlConnection.getOutputStream());
                    gzos.write(request.postData.getBytes("UTF-8"));
                    gzos.flush();
                    gzos.close();
                }
            } else {
                urlConnection.connect();
            }

            response.httpResponseCode = urlConnection.getResponseCode();
            response.getHttpResponseMessage = urlConnection.getResponseMessage();

            // Only status 200 counts as success; any other code, including other 2xx codes, gives
            // NETWORK_ERROR with the code and message in the text.
            if (response.httpResponseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(urlConnection.getInputStream());

                // read response stream into a string
                response.responseData = convertInputStreamToString(in);
                response.isRequestSuccessful = true;

                response.contentType = urlConnection.getContentType();
            } else {
                response.error.errorCode = ErrorCodes.NETWORK_ERROR;
                response.error.errorMessage = "Network Error. HTTP Error Code: "
                        + response.httpResponseCode + " Message: " + response.getHttpResponseMessage;
            }
        } catch (MalformedURLException e) {
            // These three exception types extend IOException, so their handlers must come before
            // the general IOException handler, which would otherwise catch them.
            Log.printStackTrace(e);

            response.error = new NetworkError(ErrorCodes.INVALID_REQUEST,
                    "Invalid request url : " + request.getCompleteRequestUrl());
        } catch (SSLException e) {
            Log.printStackTrace(e);

            response.error = new NetworkError(ErrorCodes.NETWORK_SSL_ERROR,
                    "SSL Exception. url : " + request.getCompleteRequestUrl());
        } catch (SocketTimeoutException e) {
            Log.printStackTrace(e);

            response.error = new NetworkError(ErrorCodes.REQUEST_TIMEOUT,
                    "Timeout Exception. url : " + request.getCompleteRequestUrl());
        } catch (IOException e) {
            Log.printStackTrace(e);

            response.error = new NetworkError(ErrorCodes.NETWORK_ERROR,
                    "Network error while making the request to URL: " + request.getCompleteRequestUrl());
        } finally {

            // Runs on every path out of the try, including thrown failures, releasing the response
            // stream and the connection.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.printStackTrace(e);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response;
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line;

        // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }

        return result;
    }

    /**
     * Repeats DataHttpRequest.generateAuthId step for step, so both give the same digest for the
     * same inputs, including the empty string when the advert id is shorter than five characters.
     */
    private static String generateAuthId(String finalPackageName, String finalAdvertId, long finalTimeStamp) {
        String md5Authid = "";

        try {
            String prefixOfAdvtId = "";
            String postfixOfAdvthId = "";

            if (!TextUtils.isEmpty(finalAdvertId)) {
                prefixOfAdvtId = finalAdvertId.substring(0, 5);
                postfixOfAdvthId = finalAdvertId.substring(finalAdvertId.length() - 5, finalAdvertId.length());
            }
            Date finalDate = new Date(finalTimeStamp);
            SimpleDateFormat formatter = new SimpleDateFormat("ss:mm:HH:yyyy:MM:dd", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String finalDateString = formatter.format(finalDate);
            String authHeader = prefixOfAdvtId + postfixOfAdvthId + finalPackageName + finalDateString;
            md5Authid = Util.generateMD5Hash(authHeader);
        } catch (Exception e) {
            //catching index out of bounds exceptions and nullpointers
            Log.printStackTrace(e);
        }

        return md5Authid;
    }
}
