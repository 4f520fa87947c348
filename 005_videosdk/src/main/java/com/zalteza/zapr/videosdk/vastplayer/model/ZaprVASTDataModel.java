/*
 * Collects the URLs of one VAST ad across its wrapper chain: the processor appends to the lists
 * returned by the getters and through addTracking, and the player reads them back. The list
 * getters return the model's own lists, so addAll on them changes the model. Implementing
 * Serializable lets it travel as an Intent extra, so every field must stay serializable.
 */
package com.zalteza.zapr.videosdk.vastplayer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the player needs from a VAST ad, merged along its wrapper chain: the picked media file,
 * impression, tracking, click and error URLs. It travels to the player activity in an Intent.
 */
public class ZaprVASTDataModel implements Serializable {

    private final ArrayList<String> impressions = new ArrayList<>();
    private final ArrayList<String> errorUrls = new ArrayList<>();
    private final ArrayList<String> clickTrackingUrls = new ArrayList<>();
    /**
     * One list per event, created on its first addTracking; repeated URLs are kept, in the order
     * they were added.
     */
    private final HashMap<ZAPR_TRACKING_EVENTS_TYPE, ArrayList<String>> trackingUrls = new HashMap<>();
    private String clickThroughUrl;
    private String pickedMediaFileURL;
    private String cachedMediaFileUrl;

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getErrorUrls() {
        return errorUrls;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public void addTracking(ZaprTracking tracking) {
        ArrayList<String> urls = trackingUrls.get(tracking.getEvent());
        if (urls == null) {
            urls = new ArrayList<>();
            trackingUrls.put(tracking.getEvent(), urls);
        }
        urls.add(tracking.getValue());
    }

    /**
     * @return the URLs to hit when the event happens, empty when there are none
     */
    public List<String> getTrackingUrls(ZAPR_TRACKING_EVENTS_TYPE event) {
        List<String> urls = trackingUrls.get(event);
        // For an event with no URLs a new empty list is returned and not stored, so adding to it
        // leaves the model unchanged.
        return urls != null ? urls : new ArrayList<String>();
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    public void setPickedMediaFileURL(String pickedMediaFileURL) {
        this.pickedMediaFileURL = pickedMediaFileURL;
    }

    public String getCachedMediaFileUrl() {
        return cachedMediaFileUrl;
    }

    public void setCachedMediaFileUrl(String cachedMediaFileUrl) {
        this.cachedMediaFileUrl = cachedMediaFileUrl;
    }
}
