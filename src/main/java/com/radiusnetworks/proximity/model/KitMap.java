/*
 * Parses a kit map's overlays array into KitOverlay objects and converts them into geofence
 * regions. fromJson always sets the overlay list, empty when the key is absent, so asGeofences
 * never meets a null list on a map built that way.
 */
package com.radiusnetworks.proximity.model;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitMap {
	private ArrayList<KitOverlay> overlays;

	public static KitMap fromJson(JSONObject jsonObj) throws JSONException {
		KitMap kitMap = new KitMap();

		kitMap.overlays = new ArrayList<KitOverlay>();

		if (jsonObj.has("overlays")) {
			JSONArray overlays = jsonObj.getJSONArray("overlays");
			for (int i = 0; i < overlays.length(); i++) {
				KitOverlay overlay = KitOverlay.fromJson(overlays.getJSONObject(i));
				kitMap.overlays.add(overlay);
			}
		}

		return kitMap;
	}

	public ArrayList<KitOverlay> getOverlays() {
		return overlays;
	}

	public List<ProximityKitGeofenceRegion> asGeofences() {
		List<ProximityKitGeofenceRegion> geofences = new ArrayList<ProximityKitGeofenceRegion>();
		// Produces one region per overlay, in the order of the JSON array.
		for (KitOverlay overlay: overlays) {
			geofences.add(overlay.toGeofence());
		}
		return geofences;
	}
}
