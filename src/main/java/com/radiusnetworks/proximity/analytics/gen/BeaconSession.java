/*
 * Holds one beacon detection session as a stored row: the beacon's UUID, major and minor, the
 * first and last detection times, an upload time, and the id of the region session it belongs to.
 * BeaconSessionDao fills and reads these fields by column position. When the DAO attaches the
 * entity, it injects the DaoSession through __setDaoSession, and delete, update, refresh and the
 * region-session lookup all depend on that session. A new session is normally built from a Region
 * and later turned into upload JSON by toJSON, with its times rendered by formatDate.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import de.greenrobot.dao.DaoException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/** Entity mapped to table "BEACON_SESSION". */
public class BeaconSession {

    /**
     * Primary key. It stays null until the DAO inserts the row and writes the new row id back
     * through setId.
     */
    private Long sessionId;
    private java.util.Date firstDetectedAt;
    private java.util.Date lastDetectedAt;
    private java.util.Date uploadedAt;
    private Integer beaconMajor;
    private Integer beaconMinor;
    private String beaconUUID;
    /**
     * Foreign key to the owning region session. getRegionSession compares it with
     * loadedRegionSessionId to decide whether the cached regionSession is still valid.
     */
    private Long regionSessionId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BeaconSessionDao beaconSessionDao;

    /**
     * Cached target of the to-one relation, paired with the key it was loaded for. Both fields are
     * always written together inside a synchronized block.
     */
    private RegionSession regionSession;
    private Long loadedRegionSessionId;


    public BeaconSession() {
    }

    public BeaconSession(Long sessionId) {
        this.sessionId = sessionId;
    }

    public BeaconSession(Long SessionId, java.util.Date firstDetectedAt, java.util.Date lastDetectedAt, java.util.Date uploadedAt, Integer beaconMajor, Integer beaconMinor, String beaconUUID, Long regionSessionId) {
        this.sessionId = SessionId;
        this.firstDetectedAt = firstDetectedAt;
        this.lastDetectedAt = lastDetectedAt;
        this.uploadedAt = uploadedAt;
        this.beaconMajor = beaconMajor;
        this.beaconMinor = beaconMinor;
        this.beaconUUID = beaconUUID;
        this.regionSessionId = regionSessionId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        beaconSessionDao = daoSession != null ? daoSession.getBeaconSessionDao() : null;
    }

    public Long getId() {
        return sessionId;
    }

    public void setId(Long SessionId) {
        this.sessionId = SessionId;
    }

    public java.util.Date getFirstDetectedAt() {
        return firstDetectedAt;
    }

    public void setFirstDetectedAt(java.util.Date firstDetectedAt) {
        this.firstDetectedAt = firstDetectedAt;
    }

    public java.util.Date getLastDetectedAt() {
        return lastDetectedAt;
    }

    public void setLastDetectedAt(java.util.Date lastDetectedAt) {
        this.lastDetectedAt = lastDetectedAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Integer getBeaconMajor() {
        return beaconMajor;
    }

    public void setBeaconMajor(Integer beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public Integer getBeaconMinor() {
        return beaconMinor;
    }

    public void setBeaconMinor(Integer beaconMinor) {
        this.beaconMinor = beaconMinor;
    }

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public void setBeaconUUID(String beaconUUID) {
        this.beaconUUID = beaconUUID;
    }

    public Long getRegionSessionId() {
        return regionSessionId;
    }

    public void setRegionSessionId(Long regionSessionId) {
        this.regionSessionId = regionSessionId;
    }

    /** To-one relationship, resolved on first access. */
    public RegionSession getRegionSession() {
        // The key is read once, so the comparison and the load use the same value. A null key
        // never matches the cache, so while no region session is set, every call goes back to the
        // DAO.
        Long __key = this.regionSessionId;
        if (loadedRegionSessionId == null || !loadedRegionSessionId.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock. Only the cache update below is synchronized, which
            // keeps regionSession and loadedRegionSessionId consistent with each other.
            RegionSessionDao targetDao = daoSession.getRegionSessionDao();
            RegionSession regionSessionNew = targetDao.load(__key);
			synchronized (this) {
				regionSession = regionSessionNew;
			    	loadedRegionSessionId = __key;
			}
		}
		return regionSession;
	}

	public void setRegionSession(RegionSession regionSession) {
		synchronized (this) {
			this.regionSession = regionSession;
			// Keeps the foreign key in step with the object and marks the cache as loaded, so the
			// next getRegionSession returns this object without a query. Only memory changes here;
			// update() must be called to store the new key.
			regionSessionId = regionSession == null ? null : regionSession.getId();
			loadedRegionSessionId = regionSessionId;
		}
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	public void delete() {
		// beaconSessionDao is set only through __setDaoSession, which the DAO calls when it
		// attaches the entity. An object made with new that was never inserted or loaded fails
		// here.
		if (beaconSessionDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		beaconSessionDao.delete(this);
	}

	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	public void update() {
		if (beaconSessionDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		beaconSessionDao.update(this);
	}

	/** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
	public void refresh() {
		if (beaconSessionDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		beaconSessionDao.refresh(this);
	}

	/**
	 * Starts a session at the current time. sessionId stays null for the insert to fill in, and
	 * lastDetectedAt and uploadedAt stay null. Each identifier the region leaves unset maps to a
	 * null field.
	 */
	public BeaconSession(Region region, Long regionSessionId) {
		this.firstDetectedAt = new Date();
		this.lastDetectedAt = null;
		this.uploadedAt = null;
		this.beaconUUID = region.getId1() == null ? null : region.getId1().toString();
		this.beaconMajor = region.getId2() == null ? null : region.getId2().toInt();
		this.beaconMinor = region.getId3() == null ? null : region.getId3().toInt();
		this.regionSessionId = regionSessionId;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject jObj = new JSONObject();

		// org.json's put removes the key when the value is null, so unset identifiers are left out
		// rather than sent as null. A null lastDetectedAt becomes an empty string through
		// formatDate. The id and uploadedAt are not included.
		jObj.put("beacon_uuid", getBeaconUUID());
		jObj.put("beacon_major", getBeaconMajor());
		jObj.put("beacon_minor", getBeaconMinor());
		jObj.put("first_detected_at",formatDate(getFirstDetectedAt()));
		jObj.put("last_detected_at", formatDate(getLastDetectedAt()));

		return jObj;
	}

	/**
	 * Equality rests on beacon identity only: UUID, major and minor. Ids and all timestamps are
	 * ignored, so two sessions for the same beacon at different times are equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof BeaconSession) {
			BeaconSession other = (BeaconSession) o;
			return ((other.beaconUUID == null ? this.beaconUUID == null : other.beaconUUID.equals(this.beaconUUID))
					&& (other.beaconMajor == null ? this.beaconMajor == null : other.beaconMajor.equals(this.beaconMajor))
					&& (other.beaconMinor == null ? this.beaconMinor == null : other.beaconMinor.equals(this.beaconMinor)));
		} else {
			return false;
		}
	}

	/**
	 * This overload is chosen at compile time when the argument's static type is Region, and the
	 * instanceof test is false only for null. The region's UUID is compared as a string; its major
	 * and minor are compared with this session's as Integers. An identifier the region leaves unset
	 * matches a null field.
	 */
	public boolean equals(Region region) {
		if (region instanceof Region) {
			return ((region.getId1() == null ? this.beaconUUID == null : region.getId1().toString().equals(this.beaconUUID))
					&& (region.getId2() == null ? this.beaconMajor == null : Integer.valueOf(region.getId2().toInt()).equals(this.beaconMajor))
					&& (region.getId3() == null ? this.beaconMinor == null : Integer.valueOf(region.getId3().toInt()).equals(this.beaconMinor)));
		} else {
			return false;
		}
	}

	@Override public String toString() {
		return "beaconUUID" + ": " + (beaconUUID == null ? "null" : beaconUUID.toString()) + " " +
			"beaconMajor" + ": " + (beaconMajor == null ? "null" : beaconMajor.toString()) + " " +
			"beaconMinor" + ": " + (beaconMinor == null ? "null" : beaconMinor.toString()) + " " +
			"firstDetectedAt" + ": " + (firstDetectedAt == null ? "null" : firstDetectedAt.toString()) + " " +
			"lastDetectedAt" + ": " + (lastDetectedAt == null ? "null" : lastDetectedAt.toString());
	}

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * threads. A null date makes format throw; the exception is caught and logged, and the empty
	 * string is returned instead.
	 */
	public String formatDate(Date date) {
            final DateFormat iso8061Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso8061Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String distDateString = "";
            try {
                distDateString = iso8061Formatter.format(date);
            } catch (Exception e) {
                Log.e("AnalyticsGen", "Error occured while parsing Date to String", e);
            }
            return distDateString;
    }


}
