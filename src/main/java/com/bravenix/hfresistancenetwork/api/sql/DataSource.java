/*
 * Stores and queries local progress for beacons, geo entries, app events and awards in the SQLite
 * database defined by SQLiteHelper. open must be called before any other method, because every
 * query uses the database it obtains; close releases the helper. Each tracked item has a state
 * number. A fire call stores an unseen id at state 0, and a consume call writes state 1 with the
 * current time. The beacon and geo queries return items still at 0 or notified at least four hours
 * ago, while the app-event query returns only items at 0. reset removes every item whose state is
 * not 0, and all awards.
 */
package com.bravenix.hfresistancenetwork.api.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DataSource{
	
	  // Database fields
	  private SQLiteDatabase database;
	  /**
	   * The helper builds or upgrades the schema when the writable database is first requested.
	   */
	  private SQLiteHelper dbHelper;
	  
	  
	  public DataSource(Context context) {
	    dbHelper = new SQLiteHelper(context);
	  }

	  public void open() throws SQLException {
	    // Until this runs, database is null and every read or write method fails on it.
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  public void saveBeacon(String objectId, int state, long lastNotifiedTime){
		    ContentValues values = new ContentValues();
		    values.put(SQLiteHelper.OBJECT_ID, objectId);
		    values.put(SQLiteHelper.STATE, state);
		    values.put(SQLiteHelper.LAST_NOTIFIED_TIME, lastNotifiedTime);
		    // replace inserts or overwrites the row with this objectId, so saving again updates
		    // state and time rather than adding a duplicate.
		    database.replace(SQLiteHelper.BEACON_TABLE, null, values);
	  }
	  
	  public void fireBeacon(String objectId){
		  
		  // Registers the beacon at state 0 with time 0 only if no row exists yet, so a beacon
		  // that is already consumed keeps its state.
		  BeaconData c = getBeacon(objectId);
		  if(c == null){
			  saveBeacon(objectId, 0, 0);
		  }
		  
		 
	  }
	  
	public boolean hasGeo(String objectId) {
		return getGeo(objectId) != null;
	}
	
	  public GeoData getGeo(String objectId) {
		  
			  Cursor cursor = null;
			  GeoData rtn = null;
			  try{
				  cursor = database.query(true, SQLiteHelper.GEO_TABLE, new String[]{SQLiteHelper.OBJECT_ID, SQLiteHelper.STATE, SQLiteHelper.LAST_NOTIFIED_TIME}, 
							  SQLiteHelper.OBJECT_ID + "=?", new String[]{objectId}, null, null, null, null);
			  
			  // With no matching row, rtn is returned as null, which hasGeo reads as absent; the
			  // finally block still closes the cursor.
			  if(!cursor.moveToFirst()){
				  return rtn;
			  }
			  
			  	rtn = new GeoData();
			  	rtn.objectId = cursor.getString(0);
			  	rtn.state = cursor.getInt(1);
			  	rtn.lastNotifiedTime = cursor.getLong(2);
			  }
			
			  finally
			  {
			    if(cursor != null){
			      cursor.close();
			    }
			  }
			  
			  return rtn;
	 }
	  
	public void saveGeo(String objectId, int state, long lastNotifiedTime) {
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.OBJECT_ID, objectId);
		values.put(SQLiteHelper.STATE, state);
		values.put(SQLiteHelper.LAST_NOTIFIED_TIME, lastNotifiedTime);
		database.replace(SQLiteHelper.GEO_TABLE, null, values);
	}

	public void fireGeo(String objectId) {

		// Adds the geo id at state 0 only when unseen; an existing row, consumed or not, is left
		// unchanged.
		GeoData c = getGeo(objectId);
		if (c == null) {
			saveGeo(objectId, 0, 0);
		}
	}

	public void fireAppEvent(String type) {

		// Same pattern for app events, keyed by type: an unseen type is stored at state 0, and a
		// known type is not touched.
		AppEventData event = getAppEvent(type);
		if (event == null) {
			saveAppEvent(type, 0);
		}
	}
	  
	  public void saveAppEvent(String type, int state){
		    ContentValues values = new ContentValues();
		    values.put(SQLiteHelper.TYPE, type);
		    values.put(SQLiteHelper.STATE, state);
		    // Event rows have no time column, so only type and state are written.
		    database.replace(SQLiteHelper.EVENT_TABLE, null, values);
	  }

	  public AppEventData getAppEvent(String type) {
		  
			  Cursor cursor = null;
			  AppEventData rtn = null;
			  try{
				  cursor = database.query(true, SQLiteHelper.EVENT_TABLE, new String[]{SQLiteHelper.TYPE, SQLiteHelper.STATE}, 
							  SQLiteHelper.TYPE + "=?", new String[]{type}, null, null, null, null);
			  
			  		if(!cursor.moveToFirst()){
			  			return rtn;
			  		}
			  
			  		rtn = new AppEventData();
			  		rtn.type = cursor.getString(0);
			  		rtn.state = cursor.getInt(1);
			  }
			
			  finally
			  {
			    if(cursor != null){
			      cursor.close();
			    }
			  }
			  
			  return rtn;
	 }
	  

	  public boolean hasBeacon(String objectId) {
		return getBeacon(objectId) != null;
	}
	  
	  public BeaconData getBeacon(String objectId) {
		  
		  Cursor cursor = null;
		  BeaconData rtn = null;
		  try{
			  cursor = database.query(true, SQLiteHelper.BEACON_TABLE, new String[]{SQLiteHelper.OBJECT_ID, SQLiteHelper.STATE, SQLiteHelper.LAST_NOTIFIED_TIME}, 
						  SQLiteHelper.OBJECT_ID + "=?", new String[]{objectId}, null, null, null, null);
		  
		  if(!cursor.moveToFirst()){
			  return rtn;
		  }
		  
		  	rtn = new BeaconData();
		  	rtn.objectId = cursor.getString(0);
		  	rtn.state = cursor.getInt(1);
		  	rtn.lastNotifiedTime = cursor.getLong(2);
		  }
		
		  finally
		  {
		    if(cursor != null){
		      cursor.close();
		    }
		  }
		  
		  return rtn;
	 }
	  
		public boolean isBeaconConsumed(String objectId) {

			Cursor cursor = null;
			try {
				// Matches a row with this objectId whose state is 1; a beacon at state 0, or one
				// with no row, gives false.
				cursor = database.query(true, SQLiteHelper.BEACON_TABLE,
						new String[] { SQLiteHelper.OBJECT_ID, SQLiteHelper.STATE },
						SQLiteHelper.OBJECT_ID + "=? AND "
								+ SQLiteHelper.STATE + "=?", new String[] {
								objectId, "1" }, null, null, null, null);

				if (!cursor.moveToFirst()) {
					return false;
				} else {
					return true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	  
	  
  public void consumeBeacon(String objectId){
	  // Marks the beacon processed with state 1 and the current time in milliseconds, which the
	  // four-hour check in getUnprocessedBeacons compares against.
	  saveBeacon(objectId, 1, System.currentTimeMillis());
  }
  
  public void consumeGeo(String objectId){
	  saveGeo(objectId, 1, System.currentTimeMillis());
  }
	  
	  public void reset(){
		  // Rows at state 0 survive, so fired but unconsumed items stay pending. Consumed rows are
		  // removed and can be fired again, and every award row is deleted.
		  database.delete(SQLiteHelper.EVENT_TABLE, SQLiteHelper.STATE + " != 0", null);
		  database.delete(SQLiteHelper.BEACON_TABLE, SQLiteHelper.STATE + " != 0", null);
		  database.delete(SQLiteHelper.GEO_TABLE, SQLiteHelper.STATE + " != 0", null);
		  database.delete(SQLiteHelper.AWARD_TABLE, null, null);
	  }
	  
	  public void addAward(String awardObjectId){
		  ContentValues values = new ContentValues();
		  values.put(SQLiteHelper.OBJECT_ID, awardObjectId);
		  // The unique key means repeated adds of the same award leave a single row.
		  database.replace(SQLiteHelper.AWARD_TABLE, null, values);
	  }
	  
	  public boolean hasAward(String objectId){
		    Cursor cursor = null;
			  try{
				  cursor = database.query(true, SQLiteHelper.AWARD_TABLE, new String[]{SQLiteHelper.OBJECT_ID}, 
							  SQLiteHelper.OBJECT_ID + "=?", new String[]{objectId}, null, null, null, null);
			  
			  		// True exactly when a row with this award id exists; the cursor is still
			  		// closed in finally on this return.
			  		return cursor.moveToFirst();
    }
			
			  finally
			  {
			    if(cursor != null){
			      cursor.close();
			    }
			  }

	  }
	  
	  public List<GeoData> getUnprocessedGeos(){
		  
		  Cursor cursor = null;
		  List<GeoData>rtn = new ArrayList<GeoData>();
		  try{
			  
			  // 1000 × 60 × 60 × 4 = 14,400,000 ms, which fits in int arithmetic without overflow.
			  long timeDelta = 1000 * 60 * 60 * 4;//4 hours;
			  
			  // Selects rows still at state 0, or whose last notification is at least four hours
			  // old. For example, at now = 20,000,000 a row notified at 5,000,000 qualifies, since
			  // 5,000,000 <= 5,600,000.
			  String whereClause = SQLiteHelper.STATE + "=" + 0 + " OR " + SQLiteHelper.LAST_NOTIFIED_TIME + "<=" + (System.currentTimeMillis() - timeDelta);
			  
			  cursor = database.query(true, SQLiteHelper.GEO_TABLE, new String[]{SQLiteHelper.OBJECT_ID, SQLiteHelper.STATE, SQLiteHelper.LAST_NOTIFIED_TIME}, 
						  whereClause, null, null, null, null, null);
		  
		  	// Each matching row becomes a GeoData; an empty result yields an empty list, never
		  	// null.
		  	while(cursor.moveToNext()){
				  GeoData c = new GeoData();
				  c.objectId = cursor.getString(0);
				  c.state = cursor.getInt(1);
				  c.lastNotifiedTime = cursor.getLong(2);
				  rtn.add(c);
			  }
		  }
		
		  finally
		  {
		    if(cursor != null){
		      cursor.close();
		    }
		  }
		  
		  return rtn;
	  }
	  
	  public List<BeaconData> getUnprocessedBeacons(){
		  
		  Cursor cursor = null;
		  List<BeaconData>rtn = new ArrayList<BeaconData>();
		  try{
			  
			  long timeDelta = 1000 * 60 * 60 * 4;//4 hours;
			  
			  String whereClause = SQLiteHelper.STATE + "=" + 0 + " OR " + SQLiteHelper.LAST_NOTIFIED_TIME + "<=" + (System.currentTimeMillis() - timeDelta);
			  
			  cursor = database.query(true, SQLiteHelper.BEACON_TABLE, new String[]{SQLiteHelper.OBJECT_ID, SQLiteHelper.STATE, SQLiteHelper.LAST_NOTIFIED_TIME}, 
						  whereClause, null, null, null, null, null);
		  
			  while(cursor.moveToNext()){
				  BeaconData c = new BeaconData();
				  c.objectId = cursor.getString(0);
				  c.state = cursor.getInt(1);
				  c.lastNotifiedTime = cursor.getLong(2);
				  rtn.add(c);
			  }
		  
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
		  finally
		  {
		    if(cursor != null){
		      cursor.close();
		    }
		  }
		  
		  return rtn;
	  }
	  
	  public List<AppEventData> getUnprocessedAppEvents(){
		  
		  Cursor cursor = null;
		  List<AppEventData>rtn = new ArrayList<AppEventData>();
		  try{
			  // Only state 0 counts here; app events have no time column, so an event at a nonzero
			  // state is never returned.
			  cursor = database.query(true, SQLiteHelper.EVENT_TABLE, new String[]{SQLiteHelper.TYPE, SQLiteHelper.STATE}, 
					  SQLiteHelper.STATE + " = ?", new String[]{"" + 0}, null, null, null, null);
		  
		  while(cursor.moveToNext()){
			  AppEventData c = new AppEventData();
			  c.type = cursor.getString(0);
			  c.state = cursor.getInt(1);
			  rtn.add(c);
		  }
		  
		}
		
		  finally
		  {
		    if(cursor != null){
		      cursor.close();
		    }
		  }
		  
		  return rtn;
	 }
}
