/*
 * Builds a kit from the object under the top-level "kit" key: its beacons, an optional map of
 * overlays, a status URL and token, and a team id taken from the links object. Every inner key is
 * optional, and an absent one leaves its field null or the beacon list empty.
 */
package com.radiusnetworks.proximity.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kit {
	private ArrayList<KitBeacon> beacons = new ArrayList<KitBeacon>();
	private KitMap map;
	private String statusUrl;
	private String statusToken;
	private Integer teamId;

	Kit() {
	}

	public static Kit fromJson(JSONObject jsonObj) throws JSONException {
		// The argument is the wrapper object, so a missing "kit" key throws JSONException before
		// anything is parsed.
		jsonObj = jsonObj.getJSONObject("kit");

		Kit kit = new Kit();

		if (jsonObj.has("ibeacons")) {
			JSONArray jsonBeacons = jsonObj.getJSONArray("ibeacons");
			for (int i = 0; i < jsonBeacons.length(); i++) {
				KitBeacon tmp_beacon = KitBeacon.fromJson(jsonBeacons
						.getJSONObject(i));
				kit.beacons.add(tmp_beacon);
			}
		}

		if (jsonObj.has("map"))
			kit.map = KitMap.fromJson(jsonObj.getJSONObject("map"));
		
		if (jsonObj.has("status_url"))
			kit.statusUrl = jsonObj.getString("status_url");
		
		if (jsonObj.has("status_token"))
			kit.statusToken = jsonObj.getString("status_token");
		
		if (jsonObj.has("links")) {
			JSONObject jsonLinks = jsonObj.getJSONObject("links");
			
			// The team id arrives as a string, and Integer.valueOf throws NumberFormatException
			// rather than JSONException if it isn't numeric.
			if (jsonLinks.has("team"))
				kit.teamId = Integer.valueOf(jsonLinks.getString("team"));
		}

		return kit;
	}
	
	public List<KitBeacon> getBeacons() {
		return beacons;
	}
	
	public KitMap getMap() {
		return map;
	}
	
	public List<KitOverlay> getOverlays() {
		// Without a map, a fresh empty list is returned, so callers need no null check.
		return map == null ? new ArrayList<KitOverlay>() : map.getOverlays();
	}
	
	public String getStatusToken() {
		return statusToken;
	}
	
	public String getStatusURL() {
		return statusUrl;
	}
	
	public Integer getTeamId() {
		return teamId;
	}
}
