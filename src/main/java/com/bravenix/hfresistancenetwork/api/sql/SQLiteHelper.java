/*
 * Defines a local SQLite database with four tables, for beacons, geo entries, app events and
 * awards, and creates it on first open. Each table has a unique key whose conflicts replace the
 * old row, so inserting an existing key overwrites it. Any version change drops all four tables
 * and recreates them empty.
 */
package com.bravenix.hfresistancenetwork.api.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
	
	public static final String BEACON_TABLE = "beacon_table";
	public static final String EVENT_TABLE = "event_table";
	public static final String OBJECT_ID = "objectId";
	public static final String STATE = "state";
	public static final String TYPE = "type";
	public static final String AWARD_TABLE = "award_table";
	public static final String LAST_NOTIFIED_TIME = "last_notified_time";
	public static final String GEO_TABLE = "geo_table";
	
	
	  private static final String DATABASE_NAME = "homefront.db";
	  /**
	   * Raising this triggers onUpgrade, which wipes every stored row through recreate.
	   */
	  private static final int DATABASE_VERSION = 5;

	  /**
	   * State and last-notified time are required; ON CONFLICT REPLACE makes a second insert of
	   * the same objectId overwrite the row.
	   */
	  private static final String CREATE_BEACON_TABLE = "create table " + BEACON_TABLE + "(\n" +
			    OBJECT_ID + " text NOT NULL,\n " +
			    STATE + " INTEGER NOT NULL,\n " +
			    LAST_NOTIFIED_TIME + " LONG NOT NULL, \n\n" +
			    "UNIQUE (" + OBJECT_ID + ") ON CONFLICT REPLACE);";

	  
	  private static final String CREATE_GEO_TABLE = "create table " + GEO_TABLE + "(\n" +
			    OBJECT_ID + " text NOT NULL,\n " +
			    STATE + " INTEGER NOT NULL ,\n " +
			    LAST_NOTIFIED_TIME + " LONG NOT NULL, \n\n" +
			    "UNIQUE (" + OBJECT_ID + ") ON CONFLICT REPLACE);";
	  
	  /**
	   * Keyed by type, so each event type holds at most one row.
	   */
	  private static final String CREATE_EVENT_TABLE = "create table " + EVENT_TABLE + "(\n" +
			    TYPE + " text NOT NULL,\n " +
			    STATE + " INTEGER NOT NULL,\n\n" +
			    "UNIQUE (" + TYPE + ") ON CONFLICT REPLACE);";
	  
	  private static final String CREATE_AWARD_TABLE = "create table " + AWARD_TABLE + "(\n" +
			    OBJECT_ID + " text NOT NULL,\n " +
			    "UNIQUE (" + OBJECT_ID + ") ON CONFLICT REPLACE);";
	  
	  public SQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(CREATE_BEACON_TABLE);
	    database.execSQL(CREATE_GEO_TABLE);
	    database.execSQL(CREATE_EVENT_TABLE);
	    database.execSQL(CREATE_AWARD_TABLE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    recreate(database);
	  }
	  
	  /**
	   * Drops each table if present, then rebuilds them through onCreate; all existing data is
	   * lost.
	   */
	  public void recreate(SQLiteDatabase db){
		  db.execSQL("DROP TABLE IF EXISTS " + BEACON_TABLE);
		    db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
		    db.execSQL("DROP TABLE IF EXISTS " + AWARD_TABLE);
		    db.execSQL("DROP TABLE IF EXISTS " + GEO_TABLE);
		    onCreate(db);
	  }

}
