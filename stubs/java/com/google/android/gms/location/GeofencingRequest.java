/*
 * Stand-in for Google Play services (not served by any registry): the geofences to register in
 * one GeofencingApi.addGeofences call.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = Collections.unmodifiableList(new ArrayList<Geofence>(geofences));
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    /**
     * Builds a GeofencingRequest; at least one geofence is required.
     */
    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        /**
         * Accepted but without effect: the stand-in knows no device location, so it sends no
         * initial transitions.
         */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                for (Geofence geofence : geofences) {
                    if (geofence != null) {
                        this.geofences.add(geofence);
                    }
                }
            }
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(geofences);
        }
    }
}
