// Stand-in for the maker's analytics SDK: builds an InstrumentationEvent.
package com.salesforce.androidsdk.analytics.model;

import org.json.JSONObject;

public class InstrumentationEventBuilder {
    private String name, sessionId;
    private long startTime, endTime;
    private JSONObject attributes;
    private InstrumentationEvent.ErrorType errorType;

    public InstrumentationEventBuilder name(String name) { this.name = name; return this; }

    public InstrumentationEventBuilder sessionId(String sessionId) { this.sessionId = sessionId; return this; }

    public InstrumentationEventBuilder startNow() { startTime = System.currentTimeMillis(); return this; }

    public InstrumentationEventBuilder endNow() { endTime = System.currentTimeMillis(); return this; }

    public InstrumentationEventBuilder startAndEndNow() { startTime = endTime = System.currentTimeMillis(); return this; }

    public InstrumentationEventBuilder attributes(JSONObject attributes) { this.attributes = attributes; return this; }

    public InstrumentationEventBuilder errorType(InstrumentationEvent.ErrorType errorType) { this.errorType = errorType; return this; }

    /**
     * This stub builds even with no name, unlike the SDK, whose buildEvent throws
     * EventBuilderException when a mandatory field is missing.
     */
    public InstrumentationEvent buildEvent() { return new InstrumentationEvent(name, sessionId, startTime, endTime, attributes, errorType); }
}
