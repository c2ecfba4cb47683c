/*
 * Keeps beacon sightings as rows of a "sessions" table in a local SQLite database, one row per
 * beacon per team, matched on type code, the hash of the identifier list and the hardware address.
 * recordSighting looks up a matching row id, then either inserts a new row whose first and last
 * detection times are equal, or updates the battery level and last detection time.
 * findStaleSessions and deleteStaleSessions share one selection, rows last detected at or before
 * the given time, so whatever is read for upload can later be removed with the same instant.
 */
package com.radiusnetworks.statuskit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.radiusnetworks.statuskit.db.BeaconSession;
import com.radiusnetworks.statuskit.db.CursorIterator;
import com.radiusnetworks.statuskit.db.SQLiteSessionsDatabase;

import java.util.Calendar;
import java.util.Iterator;

final class BeaconSessionStore implements SessionStore<BeaconSession> {

  private static final String[] ID_PROJECTION = new String[]{"_id"};
  /**
   * Passed as the nullColumnHack to insert; the ContentValues built there always hold columns, so
   * no empty-row insert is needed.
   */
  private static final String NULL_COLUMN_HACK = null;
  private static final String[] SESSION_COLUMNS = new String[]{
      "team_id",
      "type_code",
      "identifiers",
      "hardware_address",
      "battery_level",
      "first_detected_at",
      "last_detected_at",
  };

  private final Integer teamId;
  private final SQLiteSessionsDatabase database;
  private final String teamIdSelection;
  private final String teamIdArg;
  private final String staleSelection;
  private final String matchSelection;

  BeaconSessionStore(Context context, Integer teamId) {
    this.teamId = teamId;
    this.database = new SQLiteSessionsDatabase(context);
    // With a null team the clause also matches a team_id equal to the empty string, because
    // teamIdArg is "" then; the team clause ends both selections, so its argument comes after
    // their other arguments.
    this.teamIdSelection = teamId == null ? "(team_id IS NULL OR team_id=?)" : "team_id=?";
    this.teamIdArg = teamId == null ? "" : teamId.toString();
    // Arguments must be given in order: time in milliseconds, then team.
    this.staleSelection = "last_detected_at<=? AND " + teamIdSelection;
    // Rows are matched on the stored hash of the identifier list, not on the stored identifiers
    // text.
    this.matchSelection = "type_code=? AND hash_code=? AND " + teamIdSelection;
  }

  @Override
  public Iterator<BeaconSession> findStaleSessions(Calendar calendar) {
    // The cursor stays open here and is handed to the iterator, so the caller reads rows lazily in
    // order of first detection.
    Cursor cursor = database.getReadableDatabase().query(
        "sessions",
        SESSION_COLUMNS,
        staleSelection,
        new String[]{String.valueOf(calendar.getTimeInMillis()), teamIdArg},
        null,
        null,
        "first_detected_at ASC"
    );
    return new BeaconSessionIterator(cursor);
  }

  @Override
  public void recordSighting(TrackableBeacon beacon, Calendar occurredAt) {
    // No match inserts a new session; a match only extends the existing one.
    Long sessionId = findSessionId(beacon);
    if (sessionId == null) {
      insertSession(beacon, occurredAt.getTimeInMillis());
    } else {
      updateSession(sessionId, beacon, occurredAt.getTimeInMillis());
    }
  }

  @Override
  public void deleteStaleSessions(Calendar calendar) {
    database.getWritableDatabase().delete(
        "sessions",
        staleSelection,
        new String[]{String.valueOf(calendar.getTimeInMillis()), teamIdArg}
    );
  }

  private Long findSessionId(TrackableBeacon beacon) {
    Cursor cursor;
    String addressSelection;
    String[] selectionArgs;
    String hardwareAddress = beacon.getHardwareAddress();

    // A beacon without an address matches rows with a null or empty address; the "" placeholder
    // keeps four arguments for the four "?" marks.
    if (hardwareAddress == null) {
      addressSelection = matchSelection + " AND (hardware_address IS NULL OR hardware_address=?)";
      hardwareAddress = "";
    } else {
      addressSelection = matchSelection + " AND hardware_address=?";
    }

    // Order must follow the placeholders: type_code, hash_code, team_id, then hardware_address.
    selectionArgs = new String[]{
      String.valueOf(beacon.getTypeCode()),
      String.valueOf(beacon.getIdentifiers().hashCode()),
      teamIdArg,
      hardwareAddress
    };

    cursor = database.getReadableDatabase().query(
        "sessions",
        ID_PROJECTION,
        addressSelection,
        selectionArgs,
        null,
        null,
        null);

    Long sessionId = null;
    // If several rows match, only the first row's id is used; none leaves null, which leads to an
    // insert.
    if (cursor.moveToFirst()) {
      sessionId = cursor.getLong(0);
    }
    cursor.close();

    return sessionId;
  }

  private void insertSession(TrackableBeacon beacon, long detectedTime) {
    ContentValues values = new ContentValues();
    // A null team id is stored as SQL NULL, which the null-team selection matches.
    values.put("team_id", teamId);
    values.put("type_code", beacon.getTypeCode());
    values.put("hash_code", beacon.getIdentifiers().hashCode());
    values.put("identifiers", BeaconSession.valueOfIdentifiers(beacon.getIdentifiers()));
    values.put("battery_level", beacon.getBatteryLevel());
    values.put("hardware_address", beacon.getHardwareAddress());
    values.put("first_detected_at", detectedTime);
    values.put("last_detected_at", detectedTime);

    database.getWritableDatabase().insert(
        "sessions",
        NULL_COLUMN_HACK,
        values
    );
  }

  /**
   * first_detected_at, identifiers and address are left unchanged, so the session keeps its start
   * time.
   */
  private void updateSession(Long sessionId, TrackableBeacon beacon, long detectedTime) {
    ContentValues values = new ContentValues();
    values.put("battery_level", beacon.getBatteryLevel());
    values.put("last_detected_at", detectedTime);

    database.getWritableDatabase().update(
        "sessions",
        values,
        "_id=?",
        new String[]{String.valueOf(sessionId)}
    );
  }

  /**
   * Turns each cursor row into a BeaconSession through BeaconSession.valueOf.
   */
  static class BeaconSessionIterator extends CursorIterator<BeaconSession> {
    public BeaconSessionIterator(Cursor cursor) {
      super(cursor);
    }

    @Override
    protected BeaconSession valueOf(ContentValues row) {
      return BeaconSession.valueOf(row);
    }
  }
}
