package com.zalteza.zapr.videosdk.vastplayer.model;

/**
 * traking element
 */
public class ZaprTracking {
    //tracking event type (creativeView, firstQuartile)
    private ZAPR_TRACKING_EVENTS_TYPE event;
    //tracking value (cdata value of Tracking element)
    private String value;

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the event
     */
    public ZAPR_TRACKING_EVENTS_TYPE getEvent() {
        return event;
    }

    /**
     * @param event the event to set
     */
    public void setEvent(ZAPR_TRACKING_EVENTS_TYPE event) {
        this.event = event;
    }


    /**
     * Neither field is checked, so either may be null; string concatenation then prints the word
     * null in its place.
     */
    @Override
    public String toString() {
        return "ZaprTracking [event=" + event + ", value=" + value + "]";
    }
    
    
}
