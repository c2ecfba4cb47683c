package com.radiusnetworks.statuskit.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.radiusnetworks.statuskit.TrackableBeacon;
import com.radiusnetworks.statuskit.api.Timestamps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Creates an in memory representation of the beacon session.

 This exists as an abstraction between the database table and the JSON format expected by the backend.
 */
public final class BeaconSession implements TrackableBeacon {
    //Info from database table

    /**
     The ID of the organization associated with this beacon.  This may be null.
     */
    private Integer teamId;
    /**
     A beacon type code.
     */
    private int typeCode;
    /**
     All identifiers collected from the beacon.
     */
    private List<Object> identifiers;
    /**
     The mac address of this beacon.  This may be null if the hardware address has not yet been found.
     */
    private String hardwareAddress;
    /**
     The time this beacon was first detected.
     */
    private Calendar firstDetectedAt;
    /**
     The time this beacon was last detected.
     */
    private Calendar lastDetectedAt;
    /**
     Battery level.  This may be null if the battery level was never detected.
     */
    private Integer batteryLevel;

    //Derived information

    private Object uuid;
    private Object major;
    private Object minor;

    private BeaconSession() {

    }

    /**
     Converts a database field to a list of identifiers.
     @param field A Json array as a string.
     @return A list of identifiers.
     */
    public static List<Object> identifiersFromValue(String field) {
        List<Object> out = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(field);
            for (int c = 0; c < json.length(); c++) {
                out.add(json.get(c));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     Attempts to unpack the identifiers into the uuid, major, and minor.
     */
    private void unpackIdentifiers() {
        if (this.identifiers.size() > 2) {
            this.uuid = this.identifiers.get(0);
            this.major = this.identifiers.get(1);
            this.minor = this.identifiers.get(2);
        }
    }


    /**
     Creates a beacon session from a set of database values.
     @param values The content values of a database row.
     @return A wrapped BeaconSession.
     */
    public static BeaconSession valueOf(ContentValues values) {
        BeaconSession out = new BeaconSession();
        out.teamId = values.getAsInteger("team_id");
        out.typeCode = values.getAsInteger("type_code");
        //Handle unpack the identifiers values
        out.identifiers = identifiersFromValue(values.getAsString("identifiers"));
        out.hardwareAddress = values.getAsString("hardware_address");
        out.firstDetectedAt = Calendar.getInstance();
        out.firstDetectedAt.setTimeInMillis(values.getAsLong("first_detected_at"));
        out.lastDetectedAt = Calendar.getInstance();
        out.lastDetectedAt.setTimeInMillis(values.getAsLong("last_detected_at"));
        out.batteryLevel = values.getAsInteger("battery_level");

        out.unpackIdentifiers();

        return out;
    }

    /**
     Converts a database row to a beacon session.
     @param cursor A cursor positioned on a row of a database query.
     @return A beacon session.
     */
    public static BeaconSession valueOf(Cursor cursor) {
        BeaconSession out = new BeaconSession();

        int index;

        index = cursor.getColumnIndex("team_id");
        out.teamId = cursor.isNull(index) ? null : cursor.getInt(index);
        out.typeCode = cursor.getInt(cursor.getColumnIndex("type_code"));

        index = cursor.getColumnIndex("identifiers");
        out.identifiers = identifiersFromValue(cursor.getString(index));
        out.hardwareAddress = cursor.getString(cursor.getColumnIndex("hardware_address"));

        out.firstDetectedAt = Calendar.getInstance();
        out.firstDetectedAt.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("first_detected_at")));

        out.lastDetectedAt = Calendar.getInstance();
        out.lastDetectedAt.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("last_detected_at")));

        index = cursor.getColumnIndex("battery_level");
        out.batteryLevel = cursor.isNull(index) ? null : cursor.getInt(index);

        out.unpackIdentifiers();

        return out;
    }

    /**
     Creates a new beacon session from a beacon. The first and last detected time will be set to now.
     @param teamId The team id associated with this beacon. This may be null.
     @param beacon The source beacon.
     @return A beacon session.
     */
    public static BeaconSession valueOf(Integer teamId, TrackableBeacon beacon) {
        BeaconSession out = new BeaconSession();
        Calendar now = Calendar.getInstance();

        out.teamId = teamId;
        out.typeCode = beacon.getTypeCode();
        out.identifiers = beacon.getIdentifiers();
        out.hardwareAddress = beacon.getHardwareAddress();
        out.batteryLevel = beacon.getBatteryLevel();
        out.firstDetectedAt = now;
        out.lastDetectedAt = now;

        out.unpackIdentifiers();

        return out;
    }

    /**
     Converts a json value to a beacon session.
     @param json The json from the backend.
     @return A beacon session.
     @throws JSONException There was an error unpacking a field.
     @throws ParseException The date was not in the expected format.
     */
    public static BeaconSession valueOf(JSONObject json) throws JSONException, ParseException {
        BeaconSession out = new BeaconSession();

        out.typeCode = json.getInt("type_code");
        out.uuid = json.get("uuid");
        out.major = json.get("major");
        out.minor = json.get("minor");
        out.identifiers = Arrays.asList(out.uuid, out.major, out.minor);
        out.hardwareAddress = json.isNull("hardware_address") ? null : json.getString("hardware_address");
        out.batteryLevel = json.isNull("battery_level") ? null : json.getInt("battery_level");
        out.lastDetectedAt = Timestamps.parse(json.getString("last_seen"));
        out.firstDetectedAt = out.lastDetectedAt;

        return out;
    }

    /**
     Converts a list of identifiers to a database field value.
     @param identifiers A list of identifiers from a beacon.
     @return The identifiers as a string.
     */
    public static String valueOfIdentifiers(List<Object> identifiers) {
        return new JSONArray(identifiers).toString();
    }

    /**
     The battery level of this beacon as an instant reading. This will be null if this was never detected.
     */
    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    /**
     The time this beacon was first detected.  For long term storage this can be converted to a timestamp string using {@link Timestamps#valueOf(Calendar)} as desired.
     */
    public Calendar getFirstDetectedAt() {
        return (Calendar) this.firstDetectedAt.clone();
    }

    /**
     The hardware address reported by the beacon.  This may be null if the hardware address was never seen from the beacon.
     */
    @Override
    public String getHardwareAddress() {
        return hardwareAddress;
    }

    /**
     The hashcode is composed of all the collected identifiers.
     */
    public int getHashCode() {
        return identifiers.hashCode();
    }

    /**
     Identifiers from a beacon.  When there are at least three, they are in order: UUID, major, minor.
     */
    @Override
    public List<Object> getIdentifiers() {
        return new ArrayList<>(identifiers);
    }

    /**
     The time a beacon was last detected. For long term storage this can be converted to a timestamp string using {@link Timestamps#valueOf(Calendar)} as desired.
     */
    public Calendar getLastDetectedAt() {
        return (Calendar) lastDetectedAt.clone();
    }

    /**
     The team ID for this beacon.  This may be null.
     */
    public Integer getTeamId() {
        return teamId;
    }

    /**
     Type code indicates the protocol of the beacon.
     */
    @Override
    public int getTypeCode() {
        return typeCode;
    }

    /**
     Converts the beacon session to a JSON object.
     @return A json object containing the session details.
     @throws JSONException There was an issue serializing a field.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type_code", this.typeCode);
        json.put("uuid", this.uuid);
        json.put("major", this.major);
        json.put("minor", this.minor);
        json.put("hardware_address", this.hardwareAddress);
        json.put("battery_level", this.batteryLevel);
        json.put("last_seen", Timestamps.valueOf(this.lastDetectedAt));

        return json;
    }
}
