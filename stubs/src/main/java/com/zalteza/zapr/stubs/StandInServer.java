package com.zalteza.zapr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN, not the vendor's service: one small HTTP server on 127.0.0.1 that plays the SDK's
 * remote servers for tests, the example and manual runs. It answers from each request and records
 * every request it gets.
 * <ul>
 * <li>GET /settings: ad settings whose ad, event and settings URLs point back at this server</li>
 * <li>POST /events/debug, /events/crash: event uploads, gunzipped when gzip, kept for reading back</li>
 * <li>POST /ads: banner and interstitial bids with an HTML creative naming the ad unit and size
 * asked for, and impression and click trackers on this server; a no-bid (nbr) for ad units it is
 * told have no fill</li>
 * <li>GET /imp, /click: trackers; GET /landing: a landing page</li>
 * </ul>
 * Run alone: {@code java -cp stubs/target/classes com.zalteza.zapr.stubs.StandInServer [port]}
 */
public class StandInServer {

    /**
     * One request as received; header names are lower case.
     */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public Map<String, String> headers = new TreeMap<>();
        public String body;

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query)
                    + (body == null || body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private volatile int settingsStatus = 200;
    private volatile String settingsTemplate;
    private volatile boolean printRequests;
    private final Set<String> noFillAdUnits = Collections.synchronizedSet(new HashSet<String>());

    /**
     * @param port the port to bind on 127.0.0.1, 0 for a free one
     */
    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange, record(exchange));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @return the requests received so far whose path starts with the prefix, oldest first
     */
    public List<Request> requests(String pathPrefix) {
        List<Request> matching = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.startsWith(pathPrefix)) {
                    matching.add(request);
                }
            }
        }
        return matching;
    }

    /**
     * Makes /settings answer with this HTTP status; 200 answers with settings again.
     */
    public void setSettingsStatus(int status) {
        settingsStatus = status;
    }

    /**
     * Replaces the settings JSON; each {base} in it becomes this server's base URL.
     */
    public void setSettings(String jsonTemplate) {
        settingsTemplate = jsonTemplate;
    }

    /**
     * Makes ad requests for this ad unit answer with a no-bid.
     */
    public void setNoFill(String adUnitId) {
        noFillAdUnits.add(adUnitId);
    }

    private Request record(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(request.header("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        request.body = new String(readAll(in), StandardCharsets.UTF_8);
        requests.add(request);
        if (printRequests) {
            System.out.println("stand-in got: " + request);
        }
        return request;
    }

    private void route(HttpExchange exchange, Request request) throws IOException {
        String path = request.path;
        if (path.equals("/settings")) {
            if (settingsStatus != 200) {
                send(exchange, settingsStatus, "text/plain", "settings refused");
            } else {
                send(exchange, 200, "application/json", settings());
            }
        } else if (path.startsWith("/events/")) {
            send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
        } else if (path.equals("/ads")) {
            send(exchange, 200, "application/json", adResponse(request.body));
        } else if (path.equals("/imp") || path.equals("/click")) {
            send(exchange, 200, "text/plain", "ok");
        } else if (path.equals("/landing")) {
            send(exchange, 200, "text/html", "<html><body>Landing page " + request.query + "</body></html>");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private String settings() {
        String template = settingsTemplate != null ? settingsTemplate
                : "{\"ttlInSec\":3600,\"settingsUrl\":\"{base}/settings\","
                + "\"adSdk\":{\"adServerUrl\":\"{base}/ads\"},"
                + "\"debugEvents\":{\"status\":true,\"url\":\"{base}/events/debug\",\"batchSize\":2,"
                + "\"maxDebugRecords\":50,\"gzipForUpload\":true},"
                + "\"crashEvents\":{\"status\":true,\"url\":\"{base}/events/crash\",\"batchSize\":1,"
                + "\"maxCrashRecords\":20,\"gzipForUpload\":false}}";
        return template.replace("{base}", baseUrl());
    }

    /**
     * Answers a bid request (OpenRTB-like JSON) for the ad unit and size it names.
     */
    private String adResponse(String bidRequest) throws IOException {
        String id = field(bidRequest, "id");
        String adUnitId = field(bidRequest, "adunitid");
        if (noFillAdUnits.contains(adUnitId)) {
            return "{\"id\":\"" + id + "\",\"nbr\":3,\"nbrdesc\":\"No fill for " + adUnitId + "\"}";
        }
        String unit = "unit=" + URLEncoder.encode(adUnitId, "UTF-8");
        String width = field(bidRequest, "wmax");
        String height = field(bidRequest, "hmax");
        String size = width == null && height == null ? "any size" : width + "x" + height;
        String creative = "<a href=\"" + baseUrl() + "/landing?" + unit + "\"><div>"
                + ("1".equals(field(bidRequest, "test")) ? "Test ad" : "Ad") + " for " + adUnitId + " ("
                + field(bidRequest, "adf") + ", " + size + ")</div></a>";
        return "{\"id\":\"" + id + "\",\"crid\":\"creative-" + adUnitId + "\",\"adm\":\""
                + URLEncoder.encode(creative, "UTF-8") + "\",\"imptrackers\":[\"" + baseUrl() + "/imp?" + unit
                + "\"],\"clicktrackers\":[\"" + baseUrl() + "/click?" + unit + "\"]}";
    }

    /**
     * @return the first value of the JSON key in the text, unquoted, or null
     */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.]+|true|false)")
                .matcher(json == null ? "" : json);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        standIn.printRequests = true;
        standIn.start();
        System.out.println("Stand-in server listening on " + standIn.baseUrl());
    }
}
