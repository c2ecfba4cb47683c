/*
 * Records beacon-region, beacon and geofence sessions plus free-form events in an
 * AnalyticsDatabase, and asks an AnalyticsUploader to schedule an upload when a session closes or
 * an event is added. A single shared instance is created through getInstanceForApplication, and
 * the database, logger, uploader and context are static, so all callers share one store. Open
 * calls insert session rows, update calls refresh their last-detected time, and close calls stamp
 * an exit time. markSessionsAndEventsUploaded then stamps upload times on exited sessions and
 * pending events inside one transaction.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;

import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class Analytics {
    protected static final String TAG = "Analytics";

    /**
     * Set on the first getInstanceForApplication call and never replaced afterwards.
     */
    private static Analytics sharedInstance = null;
    private static Context appContext;
    private static boolean debugEnabled = false;
    protected static AnalyticsDatabase db;
    protected static AnalyticsLogger logger;
    protected static AnalyticsUploader uploader;

    private Analytics() {
    }

    /**
     * Stores the context first, because the lazy getters below build the database and uploader
     * from appContext.
     */
    private Analytics (Context ctx) {
        appContext = ctx;
        db = getAnalyticsDatabase();
        logger = getAnalyticsLogger();
        uploader = getAnalyticsUploader();
    }

    /**
     * Only the first caller's context is kept as appContext. Later calls recreate the database
     * from their own ctx only if db was left null.
     */
    public static Analytics getInstanceForApplication (Context ctx) {
        if (sharedInstance == null) {
            sharedInstance = new Analytics(ctx);
        }

        if(db == null) {
            db = new AnalyticsDatabase(ctx);
        }

        return sharedInstance;
    }

    public AnalyticsDatabase getAnalyticsDatabase() {
        if(db == null) {
            db = new AnalyticsDatabase(appContext);
        }

        return db;
    }

    public AnalyticsLogger getAnalyticsLogger() {
        if(logger == null) {
            logger = new AnalyticsLogger(this);
        }

        return logger;
    }

    public AnalyticsUploader getAnalyticsUploader() {
        if(uploader == null) {
            uploader = new AnalyticsUploader(appContext, this);
        }

        return uploader;
    }

    /**
     * Does nothing when no database exists; otherwise clears it and then replaces it with a fresh
     * instance on the same application context.
     */
    public void clearAnalyticsDatabase() {
        if(db != null) {
            db.clearDatabase();
            db = new AnalyticsDatabase(appContext);
        }
    }

    /**
     * Needs uploader to be set, which the private constructor does, so getInstanceForApplication
     * must have run first.
     */
    public void uploadAnalyticsToServer() {
        uploader.scheduleRetry();
    }

    /**
     * Every row changed here is updated inside one transaction. Each uploadedAt comes from its own
     * Calendar.getInstance() call, so stamps within one run can differ by a few milliseconds.
     */
    public void markSessionsAndEventsUploaded() {
        db.runInSingleTransaction(new Runnable() {
            @Override
            public void run() {
                List<RegionSession> exitedRegionSessions = db.getAllExitedRegionSessions();
                for (RegionSession regionSession : exitedRegionSessions) {
                    regionSession.setUploadedAt(Calendar.getInstance().getTime());
                    // Beacon sessions are marked only through their parent region session, so a
                    // beacon session whose region has not exited is left unmarked.
                    List<BeaconSession> beaconSessionList = regionSession.getBeaconSessionList();
                    for (BeaconSession beaconSession : beaconSessionList) {
                        beaconSession.setUploadedAt(Calendar.getInstance().getTime());
                        db.updateBeaconSession(beaconSession);
                    }
                    db.updateRegionSession(regionSession);
                }

                List<GeoRegionSession> exitedGeoRegions = db.getAllExitedGeoRegionSessions();
                for (GeoRegionSession geoRegion : exitedGeoRegions) {
                    geoRegion.setUploadedAt(Calendar.getInstance().getTime());
                    db.updateGeoRegionSession(geoRegion);
                }

                List<Event> events = db.getAllNonUploadedEvents();
                for (Event event : events) {
                    event.setUploadedAt(Calendar.getInstance().getTime());
                    db.updateEvent(event);
                }
            }
        });
    }

    /**
     * A null region is ignored. If no region session exists yet, one is created along with its
     * first beacon session; otherwise only a new beacon session is added.
     */
    public void openSessionWithRegion(ProximityKitBeaconRegion region) {
        if(region != null) {
            ArrayList<RegionSession> matchingRegionSessions = (ArrayList) db.getRegionSession(region);

            if(matchingRegionSessions.isEmpty()) {
                logDebug(TAG, "openSessionWithRegion. matchingRegionSessions is Empty");
                RegionSession regionSession = new RegionSession(region);
                db.insertRegionSession(regionSession);
                // The beacon session is built after the region session's insert and is linked to
                // it through getId().
                BeaconSession beaconSession = new BeaconSession(region, regionSession.getId());
                db.insertBeaconSession(beaconSession);
            } else {
                logDebug(TAG, "openSessionWithRegion. matchingRegionSessions is NOT Empty");
                // When several region sessions match, the new beacon session is linked only to the
                // first one returned.
                BeaconSession beaconSession = new BeaconSession(region, matchingRegionSessions.get(0).getId());
                db.insertBeaconSession(beaconSession);
            }
        }
    }

    /**
     * Has no null check on region. Every matching region session gets an exit time and every
     * matching beacon session a last-detected time, and then an upload is scheduled.
     */
    public void closeSessionWithRegion(ProximityKitBeaconRegion region) {
        // The cast requires the database to return ArrayList instances; any other List type would
        // throw ClassCastException here.
        ArrayList<RegionSession> matchingRegionSessions = (ArrayList) db.getRegionSession(region);
        ArrayList<BeaconSession> matchingBeaconSessions = (ArrayList) db.getBeaconSession(region);

        for(RegionSession rs: matchingRegionSessions) {
            rs.setExitedAt(Calendar.getInstance().getTime());
            db.updateRegionSession(rs);
        }

        for(BeaconSession bs: matchingBeaconSessions) {
            bs.setLastDetectedAt(Calendar.getInstance().getTime());
            db.updateBeaconSession(bs);
        }

        uploadAnalyticsToServer();
    }

    /**
     * Sessions are matched per beacon, not per region. With three beacons and no stored sessions,
     * three region sessions and three beacon sessions are inserted.
     */
    public void updateSessionWithRegionAndBeacons(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
        for(ProximityKitBeacon beacon: beacons) {

            ArrayList<RegionSession> matchingRegionSessions = (ArrayList) db.getRegionSession(beacon);

            if(matchingRegionSessions.isEmpty()) {
                // Create new RegionSession and BeaconSession
                logDebug(TAG, "matchingRegionSessions is Empty");
                RegionSession regionSession = new RegionSession(region);
                db.insertRegionSession(regionSession);
                // The beacon's Region keeps the monitored region's unique id but narrows it to
                // this beacon's three identifiers.
                BeaconSession beaconSession = new BeaconSession(new Region(region.getUniqueId(), beacon.getId1(), beacon.getId2(), beacon.getId3()), regionSession.getId());
                db.insertBeaconSession(beaconSession);
            } else {
                // There is already a Region Session for this beacon
                // Get all matching beacon sessions for this beacon and update LastDetectedAt value
                logDebug(TAG, "matchingRegionSessions is NOT Empty");
                ArrayList<BeaconSession> matchingBeaconSessions = (ArrayList) db.getBeaconSession(beacon);
                for(BeaconSession bs: matchingBeaconSessions) {
                    logDebug(TAG, "matchingBeaconSession beacon: " + bs.toString());
                    bs.setLastDetectedAt(Calendar.getInstance().getTime());
                    db.updateBeaconSession(bs);
                }
            }
        }
    }

    public List<RegionSession> getRegionSessionsToBeUploaded() {
        return db.getAllExitedRegionSessions();
    }

    /**
     * Inserts a new session on every call without checking for an already open one, so repeated
     * entries create repeated rows.
     */
    public void openSessionWithGeofence(ProximityKitGeofenceRegion geofence) {
        if(geofence != null) {
            GeoRegionSession geoFenceSession = new GeoRegionSession(geofence);
            db.insertGeoRegionSession(geoFenceSession);
        }
    }

    /**
     * Every matching geofence session gets an exit time, even one that was already closed.
     */
    public void closeSessionWithGeofence(ProximityKitGeofenceRegion geofence) {
        if(geofence != null) {
            ArrayList<GeoRegionSession> matchingGeoRegion = (ArrayList) db.getGeoRegionSession(geofence);

            for(GeoRegionSession grs: matchingGeoRegion) {
                grs.setExitedAt(Calendar.getInstance().getTime());
                db.updateGeoRegionSession(grs);
            }

            uploadAnalyticsToServer();
        }
    }

    public List<GeoRegionSession> getGeoRegionsToBeUploaded() {
        return db.getAllExitedGeoRegionSessions();
    }

    /**
     * Events with a null type or details are dropped silently. Every stored event triggers its own
     * upload scheduling.
     */
    public void addEvent(String eventType, String eventDetails) {
        if(eventType != null && eventDetails != null) {
            db.insertEvent(new Event(eventType, eventDetails));
            uploadAnalyticsToServer();
        }
    }

    public List<Event> getEventsToBeUploaded() {
        return db.getAllNonUploadedEvents();
    }

    /**
     * Replaces the static logger, so the change affects every holder of the shared instance.
     */
    protected void setAnalyticsLogger(AnalyticsLogger analyticsLogger) {
        logger = analyticsLogger;
    }

    protected ArrayList<RegionSession> getMatchingRegionSessions(ProximityKitBeaconRegion region) {
        return (ArrayList) db.getRegionSession(region);
    }

    protected ArrayList<BeaconSession> getMatchingBeaconSessions(ProximityKitBeaconRegion region) {
        return (ArrayList) db.getBeaconSession(region);
    }

    protected ArrayList<GeoRegionSession> getMatchingGeoRegionSessions(ProximityKitGeofenceRegion geofence) {
        return (ArrayList) db.getGeoRegionSession(geofence);
    }

    public static void debugOn() {
        debugEnabled = true;
    }

    public static void debugOff() {
        debugEnabled = false;
    }

    /**
     * Writes to the Android log only while debugOn is in effect; the flag is static and applies to
     * all instances.
     */
    static void logDebug (String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

}
