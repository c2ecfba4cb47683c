/*
 * Maps Event objects to rows of the EVENT table through greenDAO's AbstractDao, in the pattern of
 * BeaconSessionDao: columns by the Properties ordinals (the order of Event's full constructor),
 * dates as epoch milliseconds and the row id written back after insert.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** DAO for table "EVENT". */
public class EventDao extends AbstractDao<Event, Long> {

    /**
     * Must match the quoted name in createTable and dropTable, since both build their SQL from the
     * literal rather than from this constant.
     */
    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's place in a row: readEntity reads it at offset plus the
         * ordinal, and bindValues binds it at the ordinal plus one because SQLite parameters count
         * from 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TriggeredAt = new Property(1, Date.class, "triggeredAt", false, "TRIGGERED_AT");
        public final static Property UploadedAt = new Property(2, Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property EventType = new Property(3, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property EventDetails = new Property(4, String.class, "eventDetails", false, "EVENT_DETAILS");
    };

    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DevOpenHelper.onCreate passes false, so an existing EVENT table makes execSQL throw
        // there instead of being skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ":"";
        db.execSQL("CREATE TABLE " + constraint + "'EVENT' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
            "'TRIGGERED_AT' INTEGER," + // 1: triggeredAt
            "'UPLOADED_AT' INTEGER," + // 2: uploadedAt
            "'EVENT_TYPE' TEXT," + // 3: eventType
            "'EVENT_DETAILS' TEXT);"); // 4: eventDetails
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // DevOpenHelper.onUpgrade passes true, so a table that is already gone does not break the
        // drop-and-recreate.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EVENT'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // Any index left unbound below is then NULL, so a null field cannot inherit a value bound
        // for an earlier entity on the same statement.
        stmt.clearBindings();
        // A null id leaves index 1 NULL, so the AUTOINCREMENT key picks the next row id; an id
        // that is set is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Example: a Date 1000 ms after the epoch is stored as 1000, and readEntity turns it back
        // into new Date(1000).
        Date triggeredAt = entity.getTriggeredAt();
        if (triggeredAt != null) {
            stmt.bindLong(2, triggeredAt.getTime());
        }
        Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(3, uploadedAt.getTime());
        }
        // A null type or details string stays NULL in the row and reads back as null, not as an
        // empty string.
        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(4, eventType);
        }
        String eventDetails = entity.getEventDetails();
        if (eventDetails != null) {
            stmt.bindString(5, eventDetails);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so with offset 3 the id
        // is column 3 and eventDetails is column 7.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // The arguments follow the ordinal order. Swapping two of the same type, such as the two
        // dates, would still compile but would mix up the fields.
        return new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // triggeredAt
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // uploadedAt
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // eventType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // eventDetails
        );
    }

    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTriggeredAt(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setUploadedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setEventType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEventDetails(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // rowId is the new row's SQLite row id, which _id aliases as an INTEGER PRIMARY KEY, so
        // the entity carries its key after insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Event entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
