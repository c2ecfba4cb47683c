/*
 * Maps GeoRegionSession objects to rows of the GEO_REGION_SESSION table through greenDAO's
 * AbstractDao, in the pattern of BeaconSessionDao: columns by the Properties ordinals (the order of
 * GeoRegionSession's full constructor), dates as epoch milliseconds and the row id written back
 * after insert.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** DAO for table "GEO_REGION_SESSION". */
public class GeoRegionSessionDao extends AbstractDao<GeoRegionSession, Long> {

    /**
     * Must match the quoted name in createTable and dropTable, which use the literal rather than
     * this constant.
     */
    public static final String TABLENAME = "GEO_REGION_SESSION";

    /**
     * Properties of entity GeoRegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is read at offset plus 0 and bound at index 1, and every later column follows
         * the same ordinal-plus-one binding.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, Date.class, "uploadedAt", false, "UPLOADED_AT");
        /**
         * Latitude, longitude and radius are REAL columns read with getDouble and boxed, so a NULL
         * column gives a null Double rather than 0.
         */
        public final static Property Latitude = new Property(4, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Radius = new Property(6, Double.class, "radius", false, "RADIUS");
        public final static Property RegionId = new Property(7, String.class, "regionId", false, "REGION_ID");
    };

    public GeoRegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DevOpenHelper.onCreate passes false, so an existing GEO_REGION_SESSION table makes
        // execSQL throw there instead of being skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ":"";
        db.execSQL("CREATE TABLE " + constraint + "'GEO_REGION_SESSION' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
            "'ENTERED_AT' INTEGER," + // 1: enteredAt
            "'EXITED_AT' INTEGER," + // 2: exitedAt
            "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
            "'LATITUDE' REAL," + // 4: latitude
            "'LONGITUDE' REAL," + // 5: longitude
            "'RADIUS' REAL," + // 6: radius
            "'REGION_ID' TEXT);"); // 7: regionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // DevOpenHelper.onUpgrade passes true, so the drop-and-recreate also works when the table
        // is already gone.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GEO_REGION_SESSION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GeoRegionSession entity) {
        // Indexes left unbound below are NULL after this, so a null field never keeps a value
        // bound for an earlier entity.
        stmt.clearBindings();
        // A null id leaves index 1 NULL, and the AUTOINCREMENT key assigns the next row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The array order must follow ordinals 1 to 3, because the loop derives each bind index
        // from the array position.
        Date[] dates = { entity.getEnteredAt(), entity.getExitedAt(), entity.getUploadedAt() };
        for (int i = 0; i < dates.length; i++) {
            if (dates[i] != null) {
                // The index is 2 plus the position: enteredAt is 2, exitedAt is 3 and uploadedAt
                // is 4, so a session not yet exited leaves index 3 NULL.
                stmt.bindLong(2 + i, dates[i].getTime());
            }
        }
        // The same scheme continues from index 5: latitude is 5, longitude is 6 and radius is 7,
        // matching ordinals 4 to 6 plus one.
        Double[] numbers = { entity.getLatitude(), entity.getLongitude(), entity.getRadius() };
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] != null) {
                stmt.bindDouble(5 + i, numbers[i]);
            }
        }
        // regionId is ordinal 7, so it binds at index 8, the last parameter.
        String regionId = entity.getRegionId();
        if (regionId != null) {
            stmt.bindString(8, regionId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so with offset 2 the key
        // is column 2 and regionId is column 9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GeoRegionSession readEntity(Cursor cursor, int offset) {
        // Builds an empty entity and fills it through the three-argument form, so the column reads
        // live in one place for both overloads.
        GeoRegionSession entity = new GeoRegionSession();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GeoRegionSession entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setRadius(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setRegionId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(GeoRegionSession entity, long rowId) {
        // rowId is the new row's SQLite row id, which _id aliases, so the entity has its key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GeoRegionSession entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
