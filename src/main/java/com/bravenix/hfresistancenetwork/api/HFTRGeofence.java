/*
 * Maps the HFTRGeofence Parse class to typed getters for a geographic area: its location point and
 * radius, text, activation window and optional linked award. equalTo compares two instances by
 * object id, coordinates, radius and linked award, and ignores the text and date fields.
 */
package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;

/**
 * Describes the HFTRGeofence class as referenced in the parser
 */
@ParseClassName("HFTRGeofence")
public class HFTRGeofence extends ParseObject {
    /**
     * These are the column names of the Parse class, so each one must match the stored schema
     * exactly for the getters to find values.
     */
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_GROUP = "group";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_GEOLOCATION = "geoLocation";
    private static final String FIELD_GEORADIUS = "geoRadius";
    private static final String FIELD_MESSAGENOTIFICATION = "messageNotification";
    private static final String FIELD_MESSAGEACTION = "messageAction";
    private static final String FIELD_DATEACTIVATED = "dateActivated";
    private static final String FIELD_DATEDEACTIVATED = "dateDeactivated";
    private static final String FIELD_ASSOCIATEDAWARD = "associatedAward";


    public HFTRGeofence(){
        super();
    }

    /**
     * Matches the type column exactly and case-sensitively, so "conventioncenter" does not count.
     */
    public boolean isConventionCenter(){
        return getType().equals("ConventionCenter");
    }

    public String getType(){
        return this.getString(FIELD_TYPE);
    }

    public String getGroup(){
        return this.getString(FIELD_GROUP);
    }

    public String getName(){
        return this.getString(FIELD_NAME);
    }

    public String getDescription(){
        return this.getString(FIELD_DESCRIPTION);
    }

    public ParseGeoPoint getGeoLocation(){
        return this.getParseGeoPoint(FIELD_GEOLOCATION);
    }

    public int getGeoRadius(){
        return this.getInt(FIELD_GEORADIUS);
    }

    /**
     *
     * @return message action, or null if none was found
     */
    public String getMessageAction(){
        return this.getString(FIELD_MESSAGEACTION);
    }

    public Date getDateActivated(){
        return this.getDate(FIELD_DATEACTIVATED);
    }

    public Date getDateDeactivated(){
        return this.getDate(FIELD_DATEDEACTIVATED);
    }

    public HFTRAward getAward(){
        return (HFTRAward)this.get(FIELD_ASSOCIATEDAWARD);
    }

    /**
     * Coordinates are compared with ==, so they must match exactly; two fences with the same id
     * and point but radii 100 and 150 are different. In the award clause, two missing awards count
     * as equal and one missing award counts as different; otherwise award object ids are compared
     * through hasSameId, without fetching award data.
     */
    public boolean equalTo(HFTRGeofence g){
        return (g.getObjectId().equals(this.getObjectId()) &&
                g.getGeoLocation().getLatitude() == this.getGeoLocation().getLatitude() &&
                g.getGeoLocation().getLongitude() == this.getGeoLocation().getLongitude() &&
                g.getGeoRadius() == this.getGeoRadius() &&
                (g.getAward() == null ? this.getAward() == null : this.getAward() != null && g.getAward().hasSameId(this.getAward())));
    }
}
