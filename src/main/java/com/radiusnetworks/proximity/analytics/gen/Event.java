/*
 * Records one analytics event: a type, a details string holding JSON object text, the time it was
 * triggered and an upload time. A new event is made with the two-string constructor, which stamps
 * the trigger time. toJSON builds the upload payload by parsing the details and adding the trigger
 * time.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Entity mapped to table "EVENT". */
public class Event {

    /**
     * Row id, read and written through getId and setId.
     */
    private Long id;
    private java.util.Date triggeredAt;
    private java.util.Date uploadedAt;
    private String eventType;
    private String eventDetails;

    public Event() {
    }

    public Event(Long id) {
        this.id = id;
    }

    public Event(Long id, java.util.Date triggeredAt, java.util.Date uploadedAt, String eventType, String eventDetails) {
        this.id = id;
        this.triggeredAt = triggeredAt;
        this.uploadedAt = uploadedAt;
        this.eventType = eventType;
        this.eventDetails = eventDetails;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getTriggeredAt() {
        return triggeredAt;
    }

    public void setTriggeredAt(java.util.Date triggeredAt) {
        this.triggeredAt = triggeredAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }
    
    /**
     * Stamps the trigger time as now. id stays null so an insert assigns it, and uploadedAt
     * stays null.
     */
    public Event(final String eventType, final String eventDetails) {
		this.triggeredAt = new Date();
		this.uploadedAt = null;
		this.eventType = eventType;
		this.eventDetails = eventDetails;
	}

    public JSONObject toJSON() throws JSONException {
        // The details must be JSON object text, or this constructor throws JSONException; the
        // parsed keys form the payload. eventType is not added, and a triggered_at key already in
        // the details is overwritten.
        JSONObject jObj = new JSONObject(this.getEventDetails());
        jObj.put("triggered_at",formatDate(this.getTriggeredAt()));

        return jObj;
    }

    /**
     * Equal when both the type and the details strings match; trigger time, upload time and id are
     * ignored.
     */
    public boolean equals(Object o) {
        if (o instanceof Event) {
            return (((Event)o).eventType.equals(this.eventType) && ((Event)o).eventDetails.equals(this.eventDetails));
        } else {
            return false;
        }
    }

    /** Built from the type and details, as equals is. */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {eventType, eventDetails});
    }

    @Override public String toString() {
        return "eventType" + ": " + (eventType == null ? "null" : eventType.toString()) + " " +
            "eventDetails" + ": " + (eventDetails == null ? "null" : eventDetails.toString()) + " " +
            "triggeredAt" + ": " + (triggeredAt == null ? "null" : triggeredAt.toString());
    }

    /**
     * A new formatter is made per call, so none is shared between threads. A null date throws
     * inside format; the exception is caught and logged, and the empty string is returned.
     */
    public String formatDate(Date date) {
		final DateFormat iso8061Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso8061Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    	String distDateString = "";
    	try {
    		distDateString = iso8061Formatter.format(date);
    	} catch (Exception e) {
    		Log.e("AnalyticsGen", "Error occured while parsing Date to String", e);
    	}
    	return distDateString;
	}
}
