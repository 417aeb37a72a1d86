// Stand-in for the maker's analytics SDK: one stored event.
package com.salesforce.androidsdk.analytics.model;

import org.json.JSONObject;

/**
 * Keeps fewer fields than the SDK's event; getDuration is end minus start, in whatever unit the
 * two times share.
 */
public class InstrumentationEvent {
    public enum ErrorType { info, warn, error }

    private final String name, sessionId;
    private final long startTime, endTime;
    private final JSONObject attributes;
    private final ErrorType errorType;

    InstrumentationEvent(String name, String sessionId, long startTime, long endTime, JSONObject attributes, ErrorType errorType) {
        this.name = name;
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.attributes = attributes;
        this.errorType = errorType;
    }

    public String getName() { return name; }

    public String getSessionId() { return sessionId; }

    public long getStartTime() { return startTime; }

    public long getEndTime() { return endTime; }

    public long getDuration() { return endTime - startTime; }

    public JSONObject getAttributes() { return attributes; }

    public ErrorType getErrorType() { return errorType; }
}
