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
 * <li>POST /ads for video and rewarded video: URL-encoded VAST naming a media file it serves,
 * tracking and click URLs on this server, and reward entries for rewarded requests</li>
 * <li>GET /imp, /click, /vast/&lt;event&gt;/&lt;ad unit&gt;: trackers; GET /landing: a landing page</li>
 * <li>GET /media/&lt;ad unit&gt;.mp4: a media file over 1000 bytes</li>
 * <li>GET /vast/wrapper?depth=N&amp;unit=U: a VAST wrapper chain N wrappers deep</li>
 * <li>POST /sync: device registrations, answered 503 for devices it is told to refuse</li>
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
    private final Set<String> missingMediaAdUnits = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> unplayableMediaAdUnits = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> refusedDevices = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> rewardedFields = Collections.synchronizedMap(new TreeMap<String, String>());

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

    /**
     * Makes the media file of this ad unit answer 404.
     */
    public void setMissingMedia(String adUnitId) {
        missingMediaAdUnits.add(adUnitId);
    }

    /**
     * Makes the VAST of this ad unit offer only a media type phones cannot play.
     */
    public void setUnplayableMedia(String adUnitId) {
        unplayableMediaAdUnits.add(adUnitId);
    }

    /**
     * Makes rewarded responses for this ad unit carry these JSON fields (such as isBackEnabled and
     * rewardedVideo) in place of the default reward entries.
     */
    public void setRewardedFields(String adUnitId, String jsonFields) {
        rewardedFields.put(adUnitId, jsonFields);
    }

    /**
     * Makes registrations of this device id answer 503.
     */
    public void setRefusedDevice(String deviceId) {
        refusedDevices.add(deviceId);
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
        } else if (path.equals("/sync")) {
            String deviceId = field(request.body, "device_id");
            if (refusedDevices.contains(deviceId)) {
                send(exchange, 503, "text/plain", "registration refused");
            } else {
                send(exchange, 200, "application/json", "{\"registered\":\"" + deviceId + "\"}");
            }
        } else if (path.equals("/vast/wrapper")) {
            String depth = request.query.replaceAll(".*depth=(\\d+).*", "$1");
            String unit = request.query.replaceAll(".*unit=([^&]*).*", "$1");
            send(exchange, 200, "text/xml", vast(unit, Integer.parseInt(depth)));
        } else if (path.startsWith("/media/")) {
            String unit = path.substring("/media/".length(), path.lastIndexOf('.'));
            if (missingMediaAdUnits.contains(unit)) {
                send(exchange, 404, "text/plain", "no media");
            } else {
                StringBuilder media = new StringBuilder();
                while (media.length() < 4096) {
                    media.append("stand-in video for ").append(unit).append('\n');
                }
                send(exchange, 200, "video/mp4", media.toString());
            }
        } else if (path.equals("/imp") || path.equals("/click") || path.startsWith("/vast/")) {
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
        String adFormat = field(bidRequest, "adf");
        if ("video".equals(adFormat) || "rewardedvideo".equals(adFormat)) {
            return "{\"id\":\"" + id + "\",\"crid\":\"creative-" + adUnitId + "\",\"adm\":\""
                    + URLEncoder.encode(vast(adUnitId, 0), "UTF-8") + "\""
                    + (!"rewardedvideo".equals(adFormat) ? "" : rewardedFields.containsKey(adUnitId)
                    ? "," + rewardedFields.get(adUnitId) : ",\"rewardedVideo\":["
                    + "{\"rewardType\":\"coins\",\"rewardAmount\":5,\"eventType\":\"midpoint\"},"
                    + "{\"rewardType\":\"coins\",\"rewardAmount\":10,\"eventType\":\"complete\"}]") + "}";
        }
        String unit = "unit=" + URLEncoder.encode(adUnitId, "UTF-8");
        String width = field(bidRequest, "wmax");
        String height = field(bidRequest, "hmax");
        String size = width == null && height == null ? "any size" : width + "x" + height;
        String creative = "<a href=\"" + baseUrl() + "/landing?" + unit + "\"><div>"
                + ("1".equals(field(bidRequest, "test")) ? "Test ad" : "Ad") + " for " + adUnitId + " ("
                + adFormat + ", " + size + ")</div></a>";
        return "{\"id\":\"" + id + "\",\"crid\":\"creative-" + adUnitId + "\",\"adm\":\""
                + URLEncoder.encode(creative, "UTF-8") + "\",\"imptrackers\":[\"" + baseUrl() + "/imp?" + unit
                + "\"],\"clicktrackers\":[\"" + baseUrl() + "/click?" + unit + "\"]}";
    }

    /**
     * @return an inline VAST ad for the ad unit, or with wrapperDepth above 0 a wrapper whose ad
     * tag leads one wrapper less deep; each level has its own impression and start tracker
     */
    private String vast(String adUnitId, int wrapperDepth) {
        String track = baseUrl() + "/vast/";
        String level = wrapperDepth > 0 ? "wrapper" + wrapperDepth + "-" + adUnitId : adUnitId;
        StringBuilder ad = new StringBuilder("<VAST version=\"3.0\"><Ad id=\"" + adUnitId + "\">");
        ad.append(wrapperDepth > 0 ? "<Wrapper>" : "<InLine><AdTitle>Video for " + adUnitId + "</AdTitle>");
        ad.append("<AdSystem>stand-in</AdSystem><Error>").append(track).append("error/").append(level)
                .append("</Error><Impression>").append(track).append("impression/").append(level)
                .append("</Impression>");
        if (wrapperDepth > 0) {
            ad.append("<VASTAdTagURI><![CDATA[").append(baseUrl()).append("/vast/wrapper?depth=")
                    .append(wrapperDepth - 1).append("&unit=").append(adUnitId).append("]]></VASTAdTagURI>");
        }
        ad.append("<Creatives><Creative><Linear><Duration>00:00:08</Duration><TrackingEvents>");
        for (String event : wrapperDepth > 0 ? new String[]{"start"}
                : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            ad.append("<Tracking event=\"").append(event).append("\">").append(track).append(event).append('/')
                    .append(level).append("</Tracking>");
        }
        ad.append("</TrackingEvents><VideoClicks>");
        if (wrapperDepth == 0) {
            ad.append("<ClickThrough><![CDATA[").append(baseUrl()).append("/landing?unit=").append(adUnitId)
                    .append("]]></ClickThrough>");
        }
        ad.append("<ClickTracking>").append(track).append("click/").append(level).append("</ClickTracking>");
        ad.append("</VideoClicks>");
        if (wrapperDepth == 0) {
            boolean playable = !unplayableMediaAdUnits.contains(adUnitId);
            ad.append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"")
                    .append(playable ? "video/mp4" : "video/x-flv").append("\" width=\"640\" height=\"360\">")
                    .append(baseUrl()).append("/media/").append(adUnitId).append(playable ? ".mp4" : ".flv")
                    .append("</MediaFile></MediaFiles>");
        }
        ad.append("</Linear></Creative></Creatives>").append(wrapperDepth > 0 ? "</Wrapper>" : "</InLine>");
        return ad.append("</Ad></VAST>").toString();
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
