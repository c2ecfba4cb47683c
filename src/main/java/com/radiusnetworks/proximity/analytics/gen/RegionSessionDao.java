/*
 * Maps RegionSession objects to rows of the REGION_SESSION table through greenDAO's AbstractDao,
 * in the pattern of BeaconSessionDao: columns by the Properties ordinals, dates as epoch
 * milliseconds, the row id written back after insert and the DaoSession attached to each entity
 * for its beacon-session list.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** DAO for table "REGION_SESSION". */
public class RegionSessionDao extends AbstractDao<RegionSession, Long> {

    /**
     * Must match the quoted name in createTable and dropTable, which use the literal rather than
     * this constant.
     */
    public static final String TABLENAME = "REGION_SESSION";

    /**
     * Properties of entity RegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is read at offset plus 0 and bound at index 1, and each column binds at its
         * ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property RegionUUID = new Property(4, String.class, "regionUUID", false, "REGION_UUID");
        /**
         * Stored as INTEGER through bindLong, which widens the int, and read back with getInt.
         */
        public final static Property RegionMajor = new Property(5, Integer.class, "regionMajor", false, "REGION_MAJOR");
    };

    /**
     * Kept for attachEntity, which hands it to each entity so that
     * RegionSession.getBeaconSessionList can query its beacon sessions.
     */
    private DaoSession daoSession;

    public RegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DevOpenHelper.onCreate passes false, so an existing REGION_SESSION table makes execSQL
        // throw there rather than being skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ":"";
        db.execSQL("CREATE TABLE " + constraint + "'REGION_SESSION' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
            "'ENTERED_AT' INTEGER," + // 1: enteredAt
            "'EXITED_AT' INTEGER," + // 2: exitedAt
            "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
            "'REGION_UUID' TEXT," + // 4: regionUUID
            "'REGION_MAJOR' INTEGER);"); // 5: regionMajor
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // The true that DevOpenHelper.onUpgrade passes keeps a missing table from failing the
        // drop, while false throws when the table is absent.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REGION_SESSION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RegionSession entity) {
        // Indexes left unbound below are NULL after this, so a null field never keeps a value
        // bound for an earlier entity.
        stmt.clearBindings();
        // A null id, as the RegionSession(Region) constructor leaves it, keeps index 1 NULL so the
        // AUTOINCREMENT key assigns the next row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The three dates bind at 2, 3 and 4 as epoch milliseconds, so an open visit with no
        // exitedAt leaves index 3 NULL.
        Date enteredAt = entity.getEnteredAt();
        if (enteredAt != null) {
            stmt.bindLong(2, enteredAt.getTime());
        }
        Date exitedAt = entity.getExitedAt();
        if (exitedAt != null) {
            stmt.bindLong(3, exitedAt.getTime());
        }
        Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }
        String regionUUID = entity.getRegionUUID();
        if (regionUUID != null) {
            stmt.bindString(5, regionUUID);
        }
        // regionMajor is null when the region had no second identifier, and the column then stays
        // NULL.
        Integer regionMajor = entity.getRegionMajor();
        if (regionMajor != null) {
            stmt.bindLong(6, regionMajor);
        }
    }

    @Override
    protected void attachEntity(RegionSession entity) {
        super.attachEntity(entity);
        // Without the session, getBeaconSessionList on this entity throws DaoException, since it
        // resolves the list through the session's BeaconSessionDao.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so with offset 4 the key
        // is column 4 and regionMajor is column 9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RegionSession readEntity(Cursor cursor, int offset) {
        // The arguments follow the ordinal order of the full constructor. The three dates share a
        // type, so swapping them would compile but mix up the fields.
        return new RegionSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // enteredAt
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // exitedAt
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // regionUUID
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // regionMajor
        );
    }

    @Override
    public void readEntity(Cursor cursor, RegionSession entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setRegionUUID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRegionMajor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(RegionSession entity, long rowId) {
        // rowId is the new row's SQLite row id, which _id aliases. getBeaconSessionList queries by
        // this id, so it must be set before the list is read.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RegionSession entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
