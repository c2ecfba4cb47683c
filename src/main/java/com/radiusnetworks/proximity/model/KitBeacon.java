/*
 * Describes one beacon as it is configured in a kit, and finds which configured beacon best fits a
 * detected beacon or a region. fromJson treats a null major or minor as a wildcard and defaults
 * both ranging and monitoring to enabled. Both bestMatchingKitBeacon overloads turn the three
 * identifiers into strings, using "null" for a missing one, and pass them to findBestMatch, which
 * scores each candidate by how many fields it pins down.
 */
package com.radiusnetworks.proximity.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitBeacon {
	private String proximityUuid;
	private Integer major;
	private Integer minor;
	private Double latitude;
	private Double longitude;
	private Boolean rangingEnabled;
	private Boolean monitoringEnabled;
	private String name = null;
	private String identifier;
	private Map<String, String> attributes = new HashMap<String, String>();

	public KitBeacon() {
		this.rangingEnabled = true;
		this.monitoringEnabled = true;
	}

	public static KitBeacon fromJson(JSONObject jsonObj) throws JSONException {
		KitBeacon iBeacon = new KitBeacon();
		// The uuid is required; a missing key throws JSONException.
		iBeacon.proximityUuid = jsonObj.getString("uuid");
		
		// isNull is also true for an absent key, so a missing or JSON-null major becomes null, and
		// findBestMatch then accepts any major for this beacon.
		if ((jsonObj.isNull("major"))) { 
			iBeacon.major = null;
		} else {
			iBeacon.major = jsonObj.getInt("major");
		}
		
		if ((jsonObj.isNull("minor"))) { 
			iBeacon.minor = null;
		} else {
			iBeacon.minor = jsonObj.getInt("minor");
		}

		if (jsonObj.has("latitude") && !jsonObj.isNull("latitude"))
			iBeacon.latitude = jsonObj.getDouble("latitude");

		if (jsonObj.has("longitude") && !jsonObj.isNull("longitude"))
			iBeacon.longitude = jsonObj.getDouble("longitude");

		if ((jsonObj.isNull("name"))) {
			iBeacon.name = null;
		} else {
			iBeacon.name = jsonObj.getString("name");
		}
		
		if ((jsonObj.isNull("identifier"))) {
			iBeacon.identifier = null;
		} else {
			iBeacon.identifier = jsonObj.getString("identifier");
		}
		
		// An absent or null flag means enabled, which matches the constructor's defaults.
		if ((jsonObj.isNull("enable_ranging"))) {
			iBeacon.rangingEnabled = true;
		} else {
			iBeacon.rangingEnabled = jsonObj.getBoolean("enable_ranging");
		}
		
		if ((jsonObj.isNull("enable_monitoring"))) {
			iBeacon.monitoringEnabled = true;
		} else {
			iBeacon.monitoringEnabled = jsonObj.getBoolean("enable_monitoring");
		}

		// Load beacon attributes if available
		if (jsonObj.has("attributes")) {
			JSONObject attr = jsonObj.getJSONObject("attributes");
			JSONArray names = attr.names();

			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					String name = names.getString(i);
					String value = attr.getString(name);
					iBeacon.attributes.put(name, value);
				}
			}
		}
		return iBeacon;
	}
	
	public Integer getMajor() {
		return major;
	}
	
	public Integer getMinor() {
		return minor;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	
	public Double getLongitude() {
		return longitude;
	}
	
	public String getName() {
		return name;
	}
	
	public Boolean isMonitoringEnabled() {
		return monitoringEnabled;
	}
	
	public Boolean isRangingEnabled() {
		return rangingEnabled;
	}
	
	/**
	 * @return ProximityKit-assigned identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	public static KitBeacon bestMatchingKitBeacon(List<KitBeacon> knownBeacons,
			Region region) {
		// A missing region identifier becomes the string "null": then only kit beacons whose major
		// or minor is null can match that field, and a missing id1 matches no UUID unless it is
		// literally "null".
		return findBestMatch(knownBeacons, 
				region.getId1() == null ? "null" : region.getId1().toString(),
				region.getId2() == null ? "null" : region.getId2().toString(),
				region.getId3() == null ? "null" : region.getId3().toString()
		);
	}
	
	public static KitBeacon bestMatchingKitBeacon(List<KitBeacon> knownBeacons,
			Beacon beacon) {
		return findBestMatch(knownBeacons, 
				beacon.getId1() == null ? "null" : beacon.getId1().toString(),
				beacon.getId2() == null ? "null" : beacon.getId2().toString(),
				beacon.getId3() == null ? "null" : beacon.getId3().toString()
		);
	}

	/**
	 * Each candidate must match the UUID case-insensitively, and its major and minor must be null
	 * or equal to the given values after Integer.toString. It scores one point for the UUID plus
	 * one each for a set major and a set minor. Example: for candidates A(uuid), B(uuid, 1) and
	 * C(uuid, 1, 2), a beacon with (uuid, 1, 3) rejects C, scores A 1 and B 2, and returns B.
	 */
	private static KitBeacon findBestMatch(List<KitBeacon> knownBeacons,
			String proximityUuid, String major, String minor) {
		KitBeacon bestMatch = null;
		// Any match beats zero, so an empty list or no match returns null, and a tie keeps the
		// earlier beacon because only a strictly higher score replaces it.
		int bestMatchValue = 0;
		for (KitBeacon kitBeacon : knownBeacons) {
			if (kitBeacon.getProximityUuid() != null
					&& kitBeacon.getProximityUuid()
							.equalsIgnoreCase(proximityUuid)) {
				if (kitBeacon.getMajor() == null
						|| kitBeacon.getMajor().toString().equals(major)) {
					if (kitBeacon.getMinor() == null
							|| kitBeacon.getMinor().toString().equals(minor)) {
						int matchValue = 0;
						// This always holds once the outer check has passed, so every match scores
						// at least 1.
						if (kitBeacon.getProximityUuid() != null) {
							matchValue++;
						}
						if (kitBeacon.getMajor() != null) {
							matchValue++;
						}
						if (kitBeacon.getMinor() != null) {
							matchValue++;
						}
						if (matchValue > bestMatchValue) {
							bestMatch = kitBeacon;
							bestMatchValue = matchValue;
							// Three is the highest possible score, so no later beacon could
							// replace this one.
							if (matchValue == 3) {
								// We have a perfect match.  Bail out.
								break;
							}
						}
					}
				}
			}
		}
		return bestMatch;
	}

	@Deprecated
	public Region to_region() {
		Identifier uuid = getProximityUuid() == null ? null : Identifier.parse(getProximityUuid());
		Identifier major = getMajor() == null ? null : Identifier.fromInt(getMajor());
		Identifier minor = getMinor() == null ? null : Identifier.fromInt(getMinor());

		// KitBeacon doesn't override toString, so the region's unique id is Object's class name
		// and hash string.
		return new Region(toString(), uuid, major, minor);
	}
}
