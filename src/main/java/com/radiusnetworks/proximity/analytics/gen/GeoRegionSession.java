/*
 * Holds one geofence visit: the fence's centre, radius and request id, the entry and exit times,
 * and an upload time. A visit starts from a ProximityKitGeofenceRegion, which stamps the entry
 * time and copies the fence's position and id. exitedAt is filled in later through its setter.
 * toJSON builds the upload object, and the two equals methods match visits to each other, or a
 * visit to a geofence, by position and radius.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Entity mapped to table "GEO_REGION_SESSION". */
public class GeoRegionSession {

    /**
     * Row id, read and written through getId and setId.
     */
    private Long sessionId;
    private java.util.Date enteredAt;
    private java.util.Date exitedAt;
    private java.util.Date uploadedAt;
    private Double latitude;
    private Double longitude;
    private Double radius;
    private String regionId;

    public GeoRegionSession() {
    }

    public GeoRegionSession(Long sessionId) {
        this.sessionId = sessionId;
    }

    public GeoRegionSession(Long SessionId, java.util.Date enteredAt, java.util.Date exitedAt, java.util.Date uploadedAt, Double latitude, Double longitude, Double radius, String regionId) {
        this.sessionId = SessionId;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.regionId = regionId;
    }

    public Long getId() {
        return sessionId;
    }

    public void setId(Long SessionId) {
        this.sessionId = SessionId;
    }

    public java.util.Date getEnteredAt() {
        return enteredAt;
    }

    public void setEnteredAt(java.util.Date enteredAt) {
        this.enteredAt = enteredAt;
    }

    public java.util.Date getExitedAt() {
        return exitedAt;
    }

    public void setExitedAt(java.util.Date exitedAt) {
        this.exitedAt = exitedAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String id) {
        this.regionId = id;
    }

    /**
     * Entry time is now. sessionId stays null for the insert to assign, and exitedAt and
     * uploadedAt stay null.
     */
    public GeoRegionSession(ProximityKitGeofenceRegion geofence) {
		this.enteredAt = new Date();
		this.exitedAt = null;
		this.uploadedAt = null;
		this.latitude = geofence.getLatitude();
		this.longitude = geofence.getLongitude();
		this.radius = geofence.getRadius();
		// The geofence's request id is kept as regionId.
		this.regionId = geofence.getRequestId();
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject jObj = new JSONObject();

		// A visit with no exit yet gives exited_at as an empty string through formatDate. Null
		// coordinates, a null radius or a null regionId are left out, because org.json's put
		// removes the key for a null value.
		jObj.put("entered_at", formatDate(this.getEnteredAt()));
		jObj.put("exited_at", formatDate(this.getExitedAt()));
		jObj.put("latitude", this.getLatitude());
		jObj.put("longitude", this.getLongitude());
		jObj.put("radius", this.getRadius());
		jObj.put("region_id", this.getRegionId());

		return jObj;
	}

	/**
	 * Compares centre and radius with Double.equals, with null matching null. regionId and all
	 * times are ignored.
	 */
	public boolean equals(Object o) {
		if (o instanceof GeoRegionSession) {
			GeoRegionSession other = (GeoRegionSession) o;
			return ((other.latitude == null ? this.latitude == null : other.latitude.equals(this.latitude))
					&& (other.longitude == null ? this.longitude == null : other.longitude.equals(this.longitude))
					&& (other.radius == null ? this.radius == null : other.radius.equals(this.radius)));
		} else {
			return false;
		}
	}

	/** Built from the centre and radius, as equals is. */
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {latitude, longitude, radius});
	}

	/**
	 * This overload is chosen at compile time for a ProximityKitGeofenceRegion argument, and
	 * instanceof is false only for null. Values are compared as Double.toString text; for example,
	 * a fence latitude of 40.5 matches a stored 40.5 because both print as "40.5".
	 */
	public boolean equals(ProximityKitGeofenceRegion geofence) {
		if (geofence instanceof ProximityKitGeofenceRegion) {
			return (geofence.getLatitude().toString().equals(this.latitude.toString()) && geofence.getLongitude().toString().equals(this.longitude.toString()) && geofence.getRadius().toString().equals(this.radius.toString()));
		} else {
			return false;
		}
	}

	/**
	 * Leaves out regionId, uploadedAt and the id.
	 */
	@Override public String toString() {
		return "latitude" + ": " + (latitude == null ? "null" : latitude.toString()) + " " +
			"longitude" + ": " + (longitude == null ? "null" : longitude.toString()) + " " +
			"radius" + ": " + (radius == null ? "null" : radius.toString()) + " " +
			"enteredAt" + ": " + (enteredAt == null ? "null" : enteredAt.toString()) + " " +
			"exitedAt" + ": " + (exitedAt == null ? "null" : exitedAt.toString());
	}

	/**
	 * Builds a new formatter on each call so none is shared between threads. A null date, such as
	 * an unset exitedAt, throws inside format; the exception is caught and logged, and the empty
	 * string is returned.
	 */
	public String formatDate(Date date) {
		final DateFormat iso8061Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso8061Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String distDateString = "";
		try {
			distDateString = iso8061Formatter.format(date);
		} catch (Exception e) {
			Log.e("AnalyticsGen", "Error occured while parsing Date to String",e);
		}
		return distDateString;
	}
}
