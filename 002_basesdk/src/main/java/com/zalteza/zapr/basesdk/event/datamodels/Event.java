/*
 * Represents one debug or crash event as a value object filled in through the nested EventBuilder.
 * The builder draws a random UUID as the event id when it is created and collects optional fields
 * through chained setters. Its two build methods stamp the event type before copying every field
 * into a new Event. After construction only the timestamp can still change, through setTimestamp;
 * every other field is read through getters.
 */
package com.zalteza.zapr.basesdk.event.datamodels;

import java.util.UUID;

public class Event {

    private String requestId;
    private String eventId;
    private long timestamp;
    private String eventType;
    private String event;
    private String action;
    private String eventData;
    private String eventMsg;
    private String requestUrl;
    private String adUnitId;
    private String adFormat;
    private String param1;
    private String param2;
    private String severity;

    /**
     * The only mutator on Event, so a timestamp can be assigned after the event is built while all
     * other fields stay as the builder left them.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSeverity() {
        return severity;
    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    public String getEventId() {
        return eventId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getEventData() {
        return eventData;
    }

    public String getEventMsg() {
        return eventMsg;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }

    /**
     * Copies each builder field as a long or as a reference to an immutable String, so changing
     * the builder afterwards does not alter this Event.
     */
    public Event(EventBuilder eventBuilder) {
        requestId = eventBuilder.requestId;
        eventId = eventBuilder.eventId;
        timestamp = eventBuilder.timestamp;
        eventType = eventBuilder.eventType;
        event = eventBuilder.event;
        action = eventBuilder.action;
        eventData = eventBuilder.eventData;
        eventMsg = eventBuilder.eventMsg;
        requestUrl = eventBuilder.requestUrl;
        adUnitId = eventBuilder.adUnitId;
        adFormat = eventBuilder.adFormat;
        param1 = eventBuilder.param1;
        param2 = eventBuilder.param2;
        severity = eventBuilder.severity;
    }


    public static class EventBuilder {

        private String requestId;
        private String eventId;
        private long timestamp;
        private String eventType;
        private String event;
        private String action;
        private String eventData;
        private String eventMsg;
        private String requestUrl;
        private String adUnitId;
        private String adFormat;
        private String param1;
        private String param2;
        private String severity;

        /**
         * The id is drawn once per builder, not once per build: calling buildEventForDebug and
         * then buildEventForCrash on the same builder yields two Events with equal eventIds.
         */
        public EventBuilder() {
            this.eventId = UUID.randomUUID().toString();
        }

        /**
         * Every setter stores its argument as given, null included, and returns this so calls can
         * be chained.
         */
        public EventBuilder setSeverity(String severity) {
            this.severity = severity;
            return this;
        }

        public EventBuilder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public EventBuilder setParam1(String param1) {
            this.param1 = param1;
            return this;
        }

        public EventBuilder setParam2(String param2) {
            this.param2 = param2;
            return this;
        }

        public EventBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public EventBuilder setEventData(String eventData) {
            this.eventData = eventData;
            return this;
        }

        public EventBuilder setEventMsg(String eventMsg) {
            this.eventMsg = eventMsg;
            return this;
        }

        public EventBuilder setRequestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
            return this;
        }

        public EventBuilder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public EventBuilder setAdFormat(String adFormat) {
            this.adFormat = adFormat;
            return this;
        }

        /**
         * A type set here survives only when new Event(builder) is called directly; both build
         * methods overwrite it.
         */
        public EventBuilder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public EventBuilder setEvent(String event) {
            this.event = event;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        /**
         * Writes debug into the builder's own eventType before copying, so the builder keeps that
         * type for any later direct construction.
         */
        public Event buildEventForDebug() {
            setEventType("debug");
            return new Event(this);
        }

        /**
         * Same as buildEventForDebug but stamps crash, which leaves the builder's type set to
         * crash afterwards.
         */
        public Event buildEventForCrash() {
            setEventType("crash");
            return new Event(this);
        }
    }

}
