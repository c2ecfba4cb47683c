/*
 * Creates and versions the SQLite file that holds the sessions table, including the columns
 * BeaconSession reads from rows. The framework calls onCreate for a new file and onUpgrade when
 * DATABASE_VERSION rises.
 */
package com.radiusnetworks.statuskit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteSessionsDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "tracked_sessions.db";
	public static final int DATABASE_VERSION = 1;

	public SQLiteSessionsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,team_id INTEGER,identifiers TEXT,hash_code INTEGER,type_code INTEGER,battery_level INTEGER,hardware_address TEXT,first_detected_at INTEGER,last_detected_at INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(SQLiteSessionsDatabase.class.getSimpleName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping first lets onCreate rebuild the table without an already-exists error, so every
		// stored session is lost.
		db.execSQL("DROP TABLE IF EXISTS sessions");
		onCreate(db);
	}
}
