/*
 * Holds one circular map overlay, with its center, radius, name and string attributes parsed from
 * JSON, and wraps itself in a geofence region. Every key is optional, and a missing one leaves its
 * field null or the attribute map empty.
 */
package com.radiusnetworks.proximity.model;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitOverlay {
	private Map<String, String> attributes = new HashMap<String, String>();
	private Double latitude;
	private Double longitude;
	private Double radius;
	private String name;

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getRadius() {
		return radius;
	}

	public String getName() {
		return name;
	}
	
	public ProximityKitGeofenceRegion toGeofence() {
		return new ProximityKitGeofenceRegion(this);
	}

	public static KitOverlay fromJson(JSONObject jsonObj) throws JSONException {
		KitOverlay kitOverlay = new KitOverlay();

		// Set center point coordinates
		if (jsonObj.has("center")) {
			JSONArray center = jsonObj.getJSONArray("center");
			// The center is read as [latitude, longitude] in that order, and an array with fewer
			// than two elements throws JSONException.
			kitOverlay.latitude = center.getDouble(0);
			kitOverlay.longitude = center.getDouble(1);
		}
		
		// Set radius if available
		if (jsonObj.has("radius")) {
			kitOverlay.radius = jsonObj.getDouble("radius");
		}
		
		// Set overlay name
		if (jsonObj.has("name")) {
			kitOverlay.name = jsonObj.getString("name");
		}

		// Load overlay attributes if available
		if (jsonObj.has("attributes")) {
			JSONObject attr = jsonObj.getJSONObject("attributes");
			// names() returns null for an empty attributes object, hence the null check below.
			JSONArray names = attr.names();

			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					String name = names.getString(i);
					String value = attr.getString(name);
					kitOverlay.attributes.put(name, value);
				}
			}
		}

		return kitOverlay;
	}
}
