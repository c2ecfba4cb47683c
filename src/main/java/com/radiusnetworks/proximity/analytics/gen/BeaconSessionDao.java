/*
 * Maps BeaconSession objects to rows of the BEACON_SESSION table through greenDAO's AbstractDao.
 * bindValues writes the eight fields to a statement by position, and readEntity reads them back
 * from a cursor by the same positions, all defined by the Properties ordinals. Dates are stored as
 * epoch milliseconds in INTEGER columns. The deep-load methods join each row to its REGION_SESSION
 * row in one query and hand the joined region session to the entity, so its to-one relation needs
 * no further query. The DAO also serves the region session's list of beacon sessions through a
 * cached, parameterised query.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** DAO for table "BEACON_SESSION". */
public class BeaconSessionDao extends AbstractDao<BeaconSession, Long> {

    public static final String TABLENAME = "BEACON_SESSION";

    /**
     * Properties of entity BeaconSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * A property's ordinal is its column index in createTable and its cursor offset in
         * readEntity; ordinal plus one is its bind index in bindValues. These three must change
         * together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FirstDetectedAt = new Property(1, java.util.Date.class, "firstDetectedAt", false, "FIRST_DETECTED_AT");
        public final static Property LastDetectedAt = new Property(2, java.util.Date.class, "lastDetectedAt", false, "LAST_DETECTED_AT");
        public final static Property UploadedAt = new Property(3, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property BeaconMajor = new Property(4, Integer.class, "beaconMajor", false, "BEACON_MAJOR");
        public final static Property BeaconMinor = new Property(5, Integer.class, "beaconMinor", false, "BEACON_MINOR");
        public final static Property BeaconUUID = new Property(6, String.class, "beaconUUID", false, "BEACON_UUID");
        public final static Property RegionSessionId = new Property(7, Long.class, "regionSessionId", false, "REGION_SESSION_ID");
    };

    /**
     * Kept so attached entities receive the session and the deep loaders can reach
     * RegionSessionDao. It is null when the one-argument constructor is used.
     */
    private DaoSession daoSession;

    public BeaconSessionDao(DaoConfig config) {
        super(config);
    }

    public BeaconSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement does nothing if the table already exists. _id is an
        // autoincrementing INTEGER PRIMARY KEY, so an insert without an id gets a new one.
        String constraint = ifNotExists? "IF NOT EXISTS ":"";
        db.execSQL("CREATE TABLE " + constraint + "'BEACON_SESSION' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
            "'FIRST_DETECTED_AT' INTEGER," + // 1: firstDetectedAt
            "'LAST_DETECTED_AT' INTEGER," + // 2: lastDetectedAt
            "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
            "'BEACON_MAJOR' INTEGER," + // 4: beaconMajor
            "'BEACON_MINOR' INTEGER," + // 5: beaconMinor
            "'BEACON_UUID' TEXT," + // 6: beaconUUID
            "'REGION_SESSION_ID' INTEGER);"); // 7: regionSessionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BEACON_SESSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconSession entity) {
        // The statement is reused across rows, so earlier bindings are cleared first. A null field
        // is then simply left unbound and is stored as SQL NULL.
        stmt.clearBindings();

        Long sessionId = entity.getId();
        if (sessionId != null) {
            // Bind positions are one-based, so column ordinal 0 binds at position 1. A null id
            // leaves _id unbound, and SQLite assigns the next row id.
            stmt.bindLong(1, sessionId);
        }

        java.util.Date firstDetectedAt = entity.getFirstDetectedAt();
        if (firstDetectedAt != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from the same
            // long.
            stmt.bindLong(2, firstDetectedAt.getTime());
        }

        java.util.Date lastDetectedAt = entity.getLastDetectedAt();
        if (lastDetectedAt != null) {
            stmt.bindLong(3, lastDetectedAt.getTime());
        }

        java.util.Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }

        Integer beaconMajor = entity.getBeaconMajor();
        if (beaconMajor != null) {
            stmt.bindLong(5, beaconMajor);
        }

        Integer beaconMinor = entity.getBeaconMinor();
        if (beaconMinor != null) {
            stmt.bindLong(6, beaconMinor);
        }

        String beaconUUID = entity.getBeaconUUID();
        if (beaconUUID != null) {
            stmt.bindString(7, beaconUUID);
        }

        Long regionSessionId = entity.getRegionSessionId();
        if (regionSessionId != null) {
            stmt.bindLong(8, regionSessionId);
        }
    }

    @Override
    protected void attachEntity(BeaconSession entity) {
        super.attachEntity(entity);
        // Gives the entity the session it needs for delete, update, refresh and relation lookups.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 counted from offset. The offset is non-zero when this table's
        // columns follow another table's in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public BeaconSession readEntity(Cursor cursor, int offset) {
        // Uses the full constructor, so the entity is created without a session; attachEntity
        // supplies it afterwards.
        BeaconSession entity = new BeaconSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // firstDetectedAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // lastDetectedAt
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // beaconMajor
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // beaconMinor
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // beaconUUID
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // regionSessionId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BeaconSession entity, int offset) {
        // Overwrites every field of an existing instance, and clears any field whose column is
        // NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirstDetectedAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setLastDetectedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setBeaconMajor(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setBeaconMinor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setBeaconUUID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRegionSessionId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BeaconSession entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity, so a null sessionId becomes the
        // new key after insert.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(BeaconSession entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows update and refresh on this entity type.
        return true;
    }

    private String selectDeep;

    protected String getSelectDeep() {
        // Built once and then cached. The column order is the eight BEACON_SESSION columns under
        // alias T, followed by all REGION_SESSION columns under T0, and loadCurrentDeep relies on
        // that order.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getRegionSessionDao().getAllColumns());
            builder.append(" FROM BEACON_SESSION T");
            // The LEFT JOIN keeps beacon sessions whose REGION_SESSION_ID has no match, with the
            // T0 columns NULL. The trailing space lets callers append a clause directly.
            builder.append(" LEFT JOIN REGION_SESSION T0 ON T.'REGION_SESSION_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected BeaconSession loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the beacon session from columns 0 to 7, then the region session from the columns
        // right after them. With eight columns here, that offset is 8.
        BeaconSession entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        RegionSession regionSession = loadCurrentOther(daoSession.getRegionSessionDao(), cursor, offset);
        // Sets the relation and its loaded key together, so a later getRegionSession returns it
        // without another query.
        entity.setRegionSession(regionSession);

        return entity;    
    }

    public BeaconSession loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            // A null key returns null without running a query.
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the primary-key equality on alias T with a placeholder, which the single
        // argument below binds.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row means the key does not exist. A second row would mean the key matched more
            // than once, and that case is reported rather than resolved by taking the first row.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the exception above.
            cursor.close();
        }
    }
    
    
    /** Reads all available rows from the given cursor and returns a list of new BeaconSession objects. */
    public List<BeaconSession> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<BeaconSession> list = new ArrayList<BeaconSession>(count);
        
        // An empty cursor returns the empty list without touching the identity scope.
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop, and each row is loaded with
            // lock false, which avoids a lock and unlock per row. reserveRoom sizes the cache for
            // count entries up front.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<BeaconSession> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // Closes the cursor even if reading a row throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<BeaconSession> queryDeep(String where, String... selectionArg) {
        // The where text is appended directly after the deep select. It must therefore start with
        // a clause such as WHERE and name columns with the T and T0 aliases, for example WHERE
        // T.'BEACON_UUID'=?. Values go in selectionArg, where they are bound rather than written
        // into the SQL.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
    /** Internal query to resolve the beacon sessions to-many relationship of RegionSession. */
    public List<BeaconSession> _queryRegionSession_BeaconSessionList(Long regionSessionId) {
        // The query is built once, under the DAO's lock. eq(null) only creates the placeholder
        // that setParameter fills below.
        synchronized (this) {
            if (regionSessionQuery == null) {
                QueryBuilder<BeaconSession> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RegionSessionId.eq(null));
                regionSessionQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy, so setting the parameter here does not
        // disturb the same query running on another thread.
        Query<BeaconSession> query = regionSessionQuery.forCurrentThread();
        query.setParameter(0, regionSessionId);
        return query.list();
    }

    private Query<BeaconSession> regionSessionQuery;

}
