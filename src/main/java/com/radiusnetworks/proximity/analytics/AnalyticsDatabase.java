/*
 * Stores analytics records in a local SQLite database named "analytics" through greenDAO and reads
 * back the ones not yet uploaded. The records are region sessions, beacon sessions, geofence
 * sessions and events. The constructor opens the database at once, and every other method uses the
 * db and daoSession fields that openDatabase sets. Each read starts from a private base query that
 * keeps rows with a null UploadedAt, newest first. A filter class then supplies WHERE conditions,
 * which applyConditions chains so they all must hold. clearDatabase ends by closing the
 * connection, and nothing in this class reopens it.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;
import com.radiusnetworks.proximity.analytics.gen.DaoMaster;
import com.radiusnetworks.proximity.analytics.gen.DaoSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.EventDao;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class AnalyticsDatabase {

    protected static final String TAG = "AnalyticsDatabase";

    /**
     * Set once by openDatabase. db is also used directly by the dump guard and clearDatabase, and
     * daoSession by every insert, update and query.
     */
    protected DaoMaster.DevOpenHelper helper;
    protected DaoMaster daoMaster;
    protected DaoSession daoSession;
    protected SQLiteDatabase db;

    private Context context;

    public AnalyticsDatabase(Context context){
        this.context = context;

        openDatabase(context);
    }

    private void openDatabase(Context context) {
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version changes,
        // so stored rows do not survive such an upgrade.
        helper = new DaoMaster.DevOpenHelper(context, "analytics", null);
        // Opens or creates the database file on the thread that builds this object.
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    /**
     * insertOrReplace overwrites a row with the same primary key instead of failing, so inserting
     * the same session twice leaves one row.
     */
    public void insertRegionSession(RegionSession regionSession) {
        daoSession.getRegionSessionDao().insertOrReplace(regionSession);
    }

    public void insertBeaconSession(BeaconSession beaconSession) {
        daoSession.getBeaconSessionDao().insertOrReplace(beaconSession);
    }

    public void insertGeoRegionSession(GeoRegionSession geoRegionSession) {
        daoSession.getGeoRegionSessionDao().insertOrReplace(geoRegionSession);
    }

    public void insertEvent(Event event) {
        daoSession.getEventDao().insertOrReplace(event);
    }

    /**
     * update writes by primary key, so the object must already have a key from an earlier insert
     * or load.
     */
    public void updateRegionSession(RegionSession regionSession) {
        daoSession.getRegionSessionDao().update(regionSession);
    }

    public void updateBeaconSession(BeaconSession beaconSession) {
        daoSession.getBeaconSessionDao().update(beaconSession);
    }

    public void updateGeoRegionSession(GeoRegionSession geoRegionSession) {
        daoSession.getGeoRegionSessionDao().update(geoRegionSession);
    }

    public void updateEvent(Event event) {
        daoSession.getEventDao().update(event);
    }

    /**
     * Matches only the beacon's first two identifiers against the region columns, plus ExitedAt IS
     * NULL. The result is the open, unuploaded sessions of the region the beacon belongs to. It
     * may be empty.
     */
    public List<RegionSession> getRegionSession(ProximityKitBeacon beacon) {
        RegionSessionFilter regionFilter = RegionSessionFilter.forBeacon(beacon);
        QueryBuilder<RegionSession> qb = queryUnuploadedRegionSessions();
        qb = applyConditions(qb, regionFilter.getConditions());
        qb = applyConditions(qb, regionFilter.notExitedConditions());
        return qb.build().list();
    }

    public List<RegionSession> getRegionSession(ProximityKitBeaconRegion region) {
        RegionSessionFilter regionFilter = RegionSessionFilter.forRegion(region);
        QueryBuilder<RegionSession> qb = queryUnuploadedRegionSessions();
        qb = applyConditions(qb, regionFilter.getConditions());
        qb = applyConditions(qb, regionFilter.notExitedConditions());
        return qb.build().list();
    }

    /**
     * Matches all three identifiers and adds no exit condition, since beacon sessions have none
     * here.
     */
    public List<BeaconSession> getBeaconSession(ProximityKitBeacon beacon) {
        BeaconSessionFilter beaconFilter = BeaconSessionFilter.forBeacon(beacon);
        QueryBuilder<BeaconSession> qb = queryUnuploadedBeaconSessions();
        qb = applyConditions(qb, beaconFilter.getConditions());
        return qb.build().list();
    }

    /**
     * A region whose third identifier is null yields BeaconMinor IS NULL. For example, a region
     * with only a UUID matches only beacon sessions stored with a null major and a null minor.
     */
    public List<BeaconSession> getBeaconSession(ProximityKitBeaconRegion region) {
        BeaconSessionFilter beaconFilter = BeaconSessionFilter.forRegion(region);
        QueryBuilder<BeaconSession> qb = queryUnuploadedBeaconSessions();
        qb = applyConditions(qb, beaconFilter.getConditions());
        return qb.build().list();
    }

    /**
     * Latitude, longitude and radius must equal the stored values exactly, and the session must
     * not have exited yet.
     */
    public List<GeoRegionSession> getGeoRegionSession(ProximityKitGeofenceRegion region) {
        GeoRegionSessionFilter geoFilter = GeoRegionSessionFilter.forGeofence(region);
        QueryBuilder<GeoRegionSession> qb = queryUnuploadedGeoRegionSessions();
        qb = applyConditions(qb, geoFilter.getConditions());
        qb = applyConditions(qb, geoFilter.notExitedConditions());
        return qb.build().list();
    }

    /**
     * allSessions carries no identity conditions, so this returns every unuploaded region session
     * that has both an enter and an exit time.
     */
    public List<RegionSession> getAllExitedRegionSessions() {
        RegionSessionFilter regionFilter = RegionSessionFilter.allSessions();
        QueryBuilder<RegionSession> qb = queryUnuploadedRegionSessions();
        qb = applyConditions(qb, regionFilter.enteredConditions());
        qb = applyConditions(qb, regionFilter.exitedConditions());
        return qb.build().list();
    }

    public List<GeoRegionSession> getAllExitedGeoRegionSessions() {
        GeoRegionSessionFilter geoFilter = GeoRegionSessionFilter.allSessions();
        QueryBuilder<GeoRegionSession> qb = queryUnuploadedGeoRegionSessions();
        qb = applyConditions(qb, geoFilter.enteredConditions());
        qb = applyConditions(qb, geoFilter.exitedConditions());
        return qb.build().list();
    }

    /**
     * Ordered by EventType rather than by time, so events of one type come out together.
     */
    public List<Event> getAllNonUploadedEvents() {
        return daoSession.getEventDao()
                .queryBuilder()
                .where(EventDao.Properties.UploadedAt.isNull())
                .orderDesc(EventDao.Properties.EventType)
                .build()
                .list();
    }

    /**
     * greenDAO runs the Runnable inside one transaction and rolls it back if the Runnable throws.
     */
    public void runInSingleTransaction(Runnable runnable) {
        daoSession.runInTx(runnable);
    }


    public void dumpDatabaseToConsole() {
        // The guard skips the dump once clearDatabase has closed db.
        if (db != null && db.isOpen() && daoSession != null) {
            runInSingleTransaction(new Runnable() {
                @Override
                public void run() {
                    String msg = "REGIONSESSIONS: ";
                    for (RegionSession item : daoSession.getRegionSessionDao().loadAll())
                        msg += item.toString() + " ; ";

                    msg += "  BEACONSESSIONS: ";
                    for (BeaconSession item : daoSession.getBeaconSessionDao().loadAll())
                        msg += item.toString() + " ; ";

                    msg += "  GEOREGIONSESSIONS: ";
                    for (GeoRegionSession item : daoSession.getGeoRegionSessionDao().loadAll())
                        msg += item.toString() + " ; ";

                    msg += "  EVENTS: ";
                    for (Event item : daoSession.getEventDao().loadAll())
                        msg += item.toString() + " ; ";

                    log("DatabaseDump", msg);
                }
            });
        } else
            log("DatabaseDump", "DaoSession == null");
    }

    /**
     * The dump runs first so the contents are logged before being dropped. dropAllTables tolerates
     * missing tables (true), and createAllTables can use false because the tables were just
     * dropped.
     */
    public void clearDatabase() {
        dumpDatabaseToConsole();
        log(TAG, "clearing database");
        DaoMaster.dropAllTables(db,true);
        DaoMaster.createAllTables(db,false);
        db.close();
    }

    // Convenience helper to call Analytics's static log method from within this class
    static void log(String tag, String message) {
        Analytics.logDebug(tag, message);
    }

    //region private query builders
    private QueryBuilder<BeaconSession> queryUnuploadedBeaconSessions() {
        return daoSession.getBeaconSessionDao()
                .queryBuilder()
                .where(BeaconSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(BeaconSessionDao.Properties.FirstDetectedAt);
    }

    private QueryBuilder<GeoRegionSession> queryUnuploadedGeoRegionSessions() {
        return daoSession.getGeoRegionSessionDao()
                .queryBuilder()
                .where(GeoRegionSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(GeoRegionSessionDao.Properties.EnteredAt);
    }

    private QueryBuilder<RegionSession> queryUnuploadedRegionSessions() {
        return daoSession.getRegionSessionDao()
                .queryBuilder()
                .where(RegionSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(RegionSessionDao.Properties.EnteredAt);
    }
    //endregion

    //region private convenience methods
    private <T> QueryBuilder<T> applyConditions(QueryBuilder<T> baseQuery, List<WhereCondition> conditions) {
        QueryBuilder<T> qb = baseQuery;
        for (WhereCondition cond : conditions) {
            qb = qb.where(cond);
        }
        return qb;
    }

    //endregion

}
