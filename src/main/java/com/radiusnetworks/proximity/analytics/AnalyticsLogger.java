/*
 * Receives beacon-region, ranging, geofence and custom-event callbacks, logs each one at debug
 * level, and forwards it to the Analytics method that opens, updates or closes a session or adds
 * an event. Every callback depends on the Analytics reference passed to the two-argument
 * constructor.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;

public class AnalyticsLogger {
    protected static final String TAG = "AnalyticsLogger";

    protected AnalyticsLogger instance;
    protected Analytics analytics;

    protected AnalyticsLogger(){

    }

    /**
     * Keeps the Analytics object that each callback below forwards to.
     */
    protected AnalyticsLogger(Analytics analytics){
        if(instance == null){
            instance = this;
            this.analytics = analytics;
        }
    }

    public void didEnterRegion(ProximityKitBeaconRegion region) {
        log(TAG, "didEnterRegion. " + region.toString());
        analytics.openSessionWithRegion(region);
    }

    public void didExitRegion(ProximityKitBeaconRegion region) {
        log(TAG, "didExitRegion. " + region.toString());
        analytics.closeSessionWithRegion(region);
    }

    public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beaconList, ProximityKitBeaconRegion region) {
        // The log line includes the full toString of every ranged beacon, so its length grows with
        // the number of beacons.
        log(TAG, "didRangeBeaconsInRegion. " + region.toString() + ".  beacons: " + beaconList.size() + ": " + beaconList.toString());
        analytics.updateSessionWithRegionAndBeacons(beaconList, region);
    }

    public void didEnterGeofence(ProximityKitGeofenceRegion region) {
        log(TAG, "didEnterGeofence. " + region.toString());
        analytics.openSessionWithGeofence(region);
    }

    public void didExitGeofence(ProximityKitGeofenceRegion region) {
        log(TAG, "didExitGeofence. " + region.toString());
        analytics.closeSessionWithGeofence(region);
    }

    public void didTriggerAnalyticsEvent(String type, String data) {
        log(TAG, "didTriggerAnalyticsEvent. " + type + "  " + data);
        analytics.addEvent(type, data);
    }

    // Convenience helper to call Analytics's static log method from within this class
    static void log(String tag, String message) {
        Analytics.logDebug(tag, message);
    }
}
