/*
 * Master of the analytics schema (greenDAO 1.3.7): registers the four DAO classes for a database,
 * opens sessions over it, and creates or drops all tables. DevOpenHelper creates the tables on
 * create and drops and recreates them on a schema upgrade.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        RegionSessionDao.createTable(db, ifNotExists);
        BeaconSessionDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        GeoRegionSessionDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        RegionSessionDao.dropTable(db, ifExists);
        BeaconSessionDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        GeoRegionSessionDao.dropTable(db, ifExists);
    }

    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(RegionSessionDao.class);
        registerDaoClass(BeaconSessionDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(GeoRegionSessionDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
