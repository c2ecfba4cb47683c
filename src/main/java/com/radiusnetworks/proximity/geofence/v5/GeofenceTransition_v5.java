/*
 * Wraps a geofence transition Intent by parsing it with GeofencingEvent once, in the constructor,
 * and keeping the error code and transition type. The triggering geofences and their request ids
 * are built on first access and cached.
 */
package com.radiusnetworks.proximity.geofence.v5;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofenceTransition_v5 implements GeofenceTransition {
	
	private List<String> ids;
	private List<Geofence> geofences;
	private int errorCode;
	private int type;
	private GeofencingEvent geofencingEvent;
	private Intent intent;

	public GeofenceTransition_v5(Intent intent) {
		this.intent = intent;
		// Parsed once here; every getter reads from this event or the fields taken from it.
		geofencingEvent = GeofencingEvent.fromIntent(this.intent);
		errorCode = geofencingEvent.getErrorCode();
		type = geofencingEvent.getGeofenceTransition();
	}

	public static GeofenceTransition_v5 getNewInstance(Intent intent) {
		return new GeofenceTransition_v5(intent);
	}

	@Override
	public int getType() { return type; }
	@Override
	public List<String> getIds() {
		// Built once from getGeofences, in the same order, and cached for later calls.
		if (ids == null) {
			ids = new ArrayList<String>();
			for (Geofence geofence : getGeofences()) {
				ids.add(geofence.getRequestId());
			}
		}
		return ids;
	}
	@Override
	public List<Geofence> getGeofences() {
		if (geofences == null) {
			// Wrapped read-only and cached on the first call.
			List<Geofence> triggering = geofencingEvent.getTriggeringGeofences();
			geofences = triggering == null ? Collections.<Geofence>emptyList() : Collections.unmodifiableList(triggering);
		}
		return geofences;
	}
	@Override
	public int getErrorCode() { return this.errorCode; }
	/**
	 * Any error code other than -1 counts as an error.
	 */
	@Override
	public boolean isError() { return !(getErrorCode() == -1); }
	@Override
	public boolean hasError() { return isError(); }
	@Override
	public boolean didEnter() { return getType() == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER; }
	@Override
	public boolean didExit() { return getType() == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT; }
	@Override
	public boolean isDwelling() { return getType() == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL; }
	/**
	 * True for any transition type other than enter, exit or dwell.
	 */
	@Override
	public boolean unknownType() { return !didEnter() && !didExit() && !isDwelling(); }
}
