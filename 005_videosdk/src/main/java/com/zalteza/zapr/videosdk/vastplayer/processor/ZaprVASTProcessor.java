/*
 * Turns VAST XML into the model, one call per document. Impression, error, click and tracking URLs
 * are appended first; then either the first VASTAdTagURI is fetched and processed one level
 * deeper, or the click-through and media file are taken from this document. Every level appends to
 * the same model field, so one processor serves one ad, and a second process call would add to the
 * earlier URLs. Failures are returned as ZaprVASTPlayer codes rather than thrown.
 */
package com.zalteza.zapr.videosdk.vastplayer.processor;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.TrackerRequest;
import com.zalteza.zapr.videosdk.vastplayer.ZaprVASTPlayer;
import com.zalteza.zapr.videosdk.vastplayer.model.ZAPR_TRACKING_EVENTS_TYPE;
import com.zalteza.zapr.videosdk.vastplayer.model.ZaprTracking;
import com.zalteza.zapr.videosdk.vastplayer.model.ZaprVASTDataModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses VAST XML into a {@link ZaprVASTDataModel}. Wrapper ads are followed over the network,
 * their impressions and trackers merged into the model, up to {@link #MAX_WRAPPER_DEPTH} wrappers.
 */
public class ZaprVASTProcessor {

    private static final String TAG = ZaprVASTProcessor.class.getSimpleName();
    public static final int MAX_WRAPPER_DEPTH = 5;

    private final ZaprVASTMediaPicker mediaPicker;
    /**
     * Shared by all levels of recursion; getModel returns whatever was merged so far, even after a
     * failure code.
     */
    private final ZaprVASTDataModel model = new ZaprVASTDataModel();

    public ZaprVASTProcessor(ZaprVASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    /**
     * @return {@link ZaprVASTPlayer#ERROR_NONE} when a media file was picked, else the error
     */
    public int process(String xml) {
        return process(xml, 0);
    }

    public ZaprVASTDataModel getModel() {
        return model;
    }

    /**
     * wrapperDepth counts wrappers already followed; the first document is at 0.
     */
    private int process(String xml, int wrapperDepth) {
        Element vast;
        try {
            vast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            Log.e(TAG, "VAST is not XML: " + e.getMessage());
            return ZaprVASTPlayer.ERROR_XML_PARSE;
        }
        if (!"VAST".equals(vast.getTagName())) {
            return ZaprVASTPlayer.ERROR_SCHEMA_VALIDATION;
        }

        // getElementsByTagName searches all descendants, so these collect URLs from every Ad in
        // the document.
        model.getImpressions().addAll(texts(vast, "Impression"));
        model.getErrorUrls().addAll(texts(vast, "Error"));
        model.getClickTrackingUrls().addAll(texts(vast, "ClickTracking"));
        for (Element trackingElement : elements(vast, "Tracking")) {
            ZaprTracking tracking = new ZaprTracking();
            try {
                // A Tracking whose event is not a constant of the enum makes valueOf throw and is
                // skipped.
                tracking.setEvent(ZAPR_TRACKING_EVENTS_TYPE.valueOf(trackingElement.getAttribute("event")));
            } catch (IllegalArgumentException e) {
                continue;
            }
            tracking.setValue(trackingElement.getTextContent().trim());
            model.addTracking(tracking);
        }

        List<String> adTagUris = texts(vast, "VASTAdTagURI");
        if (!adTagUris.isEmpty()) {
            // With a limit of 5, documents at depths 0 to 4 may follow their tag and one at depth
            // 5 fails, so at most five wrappers are fetched.
            if (wrapperDepth >= MAX_WRAPPER_DEPTH) {
                return ZaprVASTPlayer.ERROR_EXCEEDED_WRAPPER_LIMIT;
            }
            // executeHttpRequest returns the response itself, so the call blocks until the fetch
            // ends and process should run off the main thread.
            GenericHttpResponse response = new NetworkRequestWorker().executeHttpRequest(
                    new TrackerRequest(adTagUris.get(0)));
            if (!response.isRequestSuccessful) {
                return ZaprVASTPlayer.ERROR_XML_OPEN_OR_READ;
            }
            // Only the first VASTAdTagURI is followed; this wrapper's trackers are already in the
            // model before the fetch.
            return process(response.responseData, wrapperDepth + 1);
        }

        List<String> clickThroughs = texts(vast, "ClickThrough");
        if (!clickThroughs.isEmpty()) {
            // The first non-empty ClickThrough wins; with none the model's click-through stays
            // unset.
            model.setClickThroughUrl(clickThroughs.get(0));
        }
        // The picker gets every MediaFile in document order and returns null when none can be
        // played.
        Element mediaFile = mediaPicker.pickMediaFile(elements(vast, "MediaFile"));
        if (mediaFile == null) {
            return ZaprVASTPlayer.ERROR_POST_VALIDATION;
        }
        model.setPickedMediaFileURL(mediaFile.getTextContent().trim());
        return ZaprVASTPlayer.ERROR_NONE;
    }

    private static List<Element> elements(Element root, String tagName) {
        NodeList nodes = root.getElementsByTagName(tagName);
        List<Element> elements = new ArrayList<>();
        // getElementsByTagName returns only element nodes, so the cast holds.
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * @return the trimmed, non-empty texts of the elements with the tag name
     */
    private static List<String> texts(Element root, String tagName) {
        List<String> texts = new ArrayList<>();
        for (Element element : elements(root, tagName)) {
            String text = element.getTextContent().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }
}
