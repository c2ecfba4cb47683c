/*
 * Holds one beacon region visit: the region's UUID and major, the entry and exit times and an
 * upload time. Its beacon sessions point at it through REGION_SESSION_ID and are read through
 * getBeaconSessionList, which needs the DaoSession the DAO injects on attach. toJSON builds the
 * upload object with the beacon sessions nested.
 */
package com.radiusnetworks.proximity.analytics.gen;

import com.radiusnetworks.statuskit.api.Timestamps;

import de.greenrobot.dao.DaoException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Entity mapped to table "REGION_SESSION". */
public class RegionSession {

    private Long id;
    private Date enteredAt;
    private Date exitedAt;
    private Date uploadedAt;
    private String regionUUID;
    private Integer regionMajor;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<BeaconSession> beaconSessionList;

    public RegionSession() {
    }

    public RegionSession(Long id, Date enteredAt, Date exitedAt, Date uploadedAt, String regionUUID, Integer regionMajor) {
        this.id = id;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.regionUUID = regionUUID;
        this.regionMajor = regionMajor;
    }

    /**
     * Starts a visit now; the id stays null for the insert to fill in.
     */
    public RegionSession(Region region) {
        this.enteredAt = new Date();
        this.regionUUID = region.getId1() == null ? null : region.getId1().toString();
        this.regionMajor = region.getId2() == null ? null : region.getId2().toInt();
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Date getEnteredAt() { return enteredAt; }
    public void setEnteredAt(Date enteredAt) { this.enteredAt = enteredAt; }
    public Date getExitedAt() { return exitedAt; }
    public void setExitedAt(Date exitedAt) { this.exitedAt = exitedAt; }
    public Date getUploadedAt() { return uploadedAt; }
    public void setUploadedAt(Date uploadedAt) { this.uploadedAt = uploadedAt; }
    public String getRegionUUID() { return regionUUID; }
    public void setRegionUUID(String regionUUID) { this.regionUUID = regionUUID; }
    public Integer getRegionMajor() { return regionMajor; }
    public void setRegionMajor(Integer regionMajor) { this.regionMajor = regionMajor; }

    /** To-many relationship, resolved on first access and cached. */
    public synchronized List<BeaconSession> getBeaconSessionList() {
        if (beaconSessionList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            beaconSessionList = daoSession.getBeaconSessionDao()._queryRegionSession_BeaconSessionList(id);
        }
        return beaconSessionList;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("region_uuid", regionUUID);
        jObj.put("region_major", regionMajor);
        jObj.put("entered_at", formatDate(enteredAt));
        jObj.put("exited_at", formatDate(exitedAt));
        JSONArray beacons = new JSONArray();
        for (BeaconSession beaconSession : getBeaconSessionList()) {
            beacons.put(beaconSession.toJSON());
        }
        jObj.put("beacon_sessions", beacons);
        return jObj;
    }

    /** UTC, as statuskit's Timestamps; the empty string for no date. */
    private static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return Timestamps.valueOf(calendar);
    }

    @Override public String toString() {
        return "regionUUID: " + regionUUID + " regionMajor: " + regionMajor +
            " enteredAt: " + enteredAt + " exitedAt: " + exitedAt;
    }
}
