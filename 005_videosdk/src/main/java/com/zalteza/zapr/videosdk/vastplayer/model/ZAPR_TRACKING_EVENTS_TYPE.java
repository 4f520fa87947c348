/*
 * VAST tracking event names; the processor matches each event attribute with valueOf, so spelling
 * and case must not change.
 */
package com.zalteza.zapr.videosdk.vastplayer.model;

/**
 * The event names of VAST Tracking elements; each constant is spelled as in the XML.
 */
public enum ZAPR_TRACKING_EVENTS_TYPE {
    creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, mute, unmute, pause, rewind, resume,
    fullscreen, exitFullscreen, expand, collapse, acceptInvitation, close, skip, progress
}
