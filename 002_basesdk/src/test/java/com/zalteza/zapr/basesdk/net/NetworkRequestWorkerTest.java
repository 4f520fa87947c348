/*
 * Runs NetworkRequestWorker's synchronous executeHttpRequest against a StandInServer and a few
 * bare sockets. It checks how query parameters, headers and gzip bodies reach the server, and
 * which error code each kind of failure gives. A cancelled worker, built with its listener
 * constructor, and DataHttpRequest's auth headers are checked as well.
 */
package com.zalteza.zapr.basesdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalteza.zapr.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestWorkerTest {

    private StandInServer standIn;
    private final NetworkRequestWorker worker = new NetworkRequestWorker();

    @Before
    public void setUp() throws Exception {
        standIn = new StandInServer(0).start();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private GenericHttpRequest request(String url) {
        GenericHttpRequest request = new GenericHttpRequest();
        // Only the base URL is set; everything else keeps GenericHttpRequest's defaults.
        request.requestBaseUrl = url;
        return request;
    }

    @Test
    public void getAndGzipPostReachTheServer() {
        GenericHttpRequest get = request(standIn.baseUrl() + "/settings");
        get.addRequestQueryParameter("bundle", "a b");
        // With encodeHeaders on, the header value "a b" reaches the server as "a+b", the same form
        // the query parameter takes; the header with a null value must not stop the request.
        get.encodeHeaders = true;
        get.addRequestHeader("X-Name", "a b");
        get.addRequestHeader("X-Id", null);
        GenericHttpResponse response = worker.executeHttpRequest(get);
        assertTrue(response.isRequestSuccessful);
        assertTrue(response.contentType.contains("application/json"));
        // Any & is stripped, so the check does not depend on separators around the single
        // parameter.
        assertEquals("bundle=a+b", standIn.requests("/settings").get(0).query.replace("&", ""));
        assertEquals("a+b", standIn.requests("/settings").get(0).header("X-Name"));

        GenericHttpRequest post = request(standIn.baseUrl() + "/events/debug");
        post.httpMethod = "POST";
        post.postData = "{\"events\":[]}";
        post.setUseGzipForPostUpload(true);
        assertTrue(worker.executeHttpRequest(post).isRequestSuccessful);
        StandInServer.Request received = standIn.requests("/events/debug").get(0);
        assertEquals("gzip", received.header("Content-Encoding"));
        assertEquals("{\"events\":[]}", received.body);
    }

    @Test
    public void failuresMapToTheirErrorCodes() throws Exception {
        // Neither an empty URL nor one without a scheme can be requested; both give 1009.
        assertEquals(1009, worker.executeHttpRequest(request("")).error.errorCode);
        assertEquals(1009, worker.executeHttpRequest(request("no-scheme")).error.errorCode);

        // A 404 from the server gives 1002, with the status in the message.
        NetworkError notFound = worker.executeHttpRequest(request(standIn.baseUrl() + "/missing")).error;
        assertEquals(1002, notFound.errorCode);
        assertTrue(notFound.errorMessage.contains("HTTP Error Code: 404"));

        try (final ServerSocket plain = new ServerSocket(0)) {
            // Answers a TLS hello in plain text.
            new Thread(new Runnable() {
                public void run() {
                    try (java.net.Socket socket = plain.accept()) {
                        socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes("UTF-8"));
                    } catch (java.io.IOException ignored) {
                    }
                }
            }).start();
            // The https request fails while setting up TLS, not with an HTTP status, and must give
            // 1015; the 2000 ms read timeout bounds the wait if no answer comes.
            GenericHttpRequest https = request("https://127.0.0.1:" + plain.getLocalPort() + "/");
            https.readTimeout = 2000;
            assertEquals(1015, worker.executeHttpRequest(https).error.errorCode);
        }

        // This socket takes connections into its backlog but never answers, so the 200 ms read
        // timeout expires and gives 1003.
        try (ServerSocket silent = new ServerSocket(0)) {
            GenericHttpRequest slow = request("http://127.0.0.1:" + silent.getLocalPort() + "/");
            slow.readTimeout = 200;
            assertEquals(1003, worker.executeHttpRequest(slow).error.errorCode);
        }
        // Once the server has stopped, a request to it cannot connect; that also gives 1002, the
        // same code as the 404.
        standIn.stop();
        assertEquals(1002, worker.executeHttpRequest(request(standIn.baseUrl() + "/settings")).error.errorCode);
    }

    @Test
    public void aCancelledRequestReportsCode1010() {
        final NetworkError[] reported = new NetworkError[1];
        NetworkRequestWorker cancelled = new NetworkRequestWorker(request(standIn.baseUrl() + "/settings"),
                new NetworkRequestListener() {
                    public void onNetworkRequestComplete(GenericHttpResponse response, GenericHttpRequest request) {
                    }

                    public void onNetworkErrorOccurred(NetworkError error, GenericHttpRequest request) {
                        reported[0] = error;
                    }
                });
        // Cancelled before run, the worker must report 1010 through onNetworkErrorOccurred.
        cancelled.setRequestCancelled(true);
        cancelled.run();
        assertEquals(1010, reported[0].errorCode);
    }

    @Test
    public void authHeadersCarryTheMd5OfTheIdEndsPackageAndUtcTime() throws Exception {
        DataHttpRequest request = new DataHttpRequest();
        // Timestamp 0 is the epoch, so the expected MD5 input is the id's first eight characters
        // 38400000, its last two 0d, the package com.app and then 00:00:00:1970:01:01, the UTC
        // time as HH:mm:ss:yyyy:MM:dd.
        request.setAuthHeaders("com.app", "38400000-8cf0-11bd-b23e-10b96e40000d", 0L, "device");
        // An empty country code must add no country-code header.
        request.setCountryCodeHeader("");

        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        // %032x zero-pads the digest to 32 hex digits, the form the auth-id header must have.
        String expected = String.format("%032x", new java.math.BigInteger(1,
                md5.digest("384000000dcom.app00:00:00:1970:01:01".getBytes("UTF-8"))));
        assertEquals(expected, request.getRequestHeaders().get("auth-id"));
        assertEquals("0", request.getRequestHeaders().get("timestamp"));
        assertEquals("device", request.getRequestHeaders().get("device-id"));
        assertTrue(!request.getRequestHeaders().containsKey("country-code"));
        // An id too short to cut gives an empty auth id.
        assertEquals("", DataHttpRequest.generateAuthId("com.app", "abc", 0L));
    }
}
