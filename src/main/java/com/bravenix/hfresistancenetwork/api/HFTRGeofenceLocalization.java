/*
 * Maps the HFTRGeofenceLocalization Parse class, pairing a geofence pointer with the notification
 * message for one language.
 */
package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Describes the HFTRGeofenceLocalization class as referenced in the parser
 */
@ParseClassName("HFTRGeofenceLocalization")
public class HFTRGeofenceLocalization extends ParseObject {

    private static final String FIELD_GEOFENCE = "associatedGeofence";
    private static final String FIELD_LANGUAGE = "language";
    private static final String FIELD_MESSAGE_NOTIFICATION = "messageNotification";

    public HFTRGeofenceLocalization(){
        super();
    }


    /**
     * Casts the associatedGeofence pointer, so a value of another Parse class throws
     * ClassCastException, and an unset pointer yields null.
     */
    public HFTRGeofence getGeofence(){
        return (HFTRGeofence)this.get(FIELD_GEOFENCE);
    }

    /**
     *
     * @return message, or null if none was found
     */
    public String getMessageNotification(){
        return this.getString(FIELD_MESSAGE_NOTIFICATION);
    }

    /**
     * Returns the language code as stored, with no case folding here.
     */
    public String getLanguage() {
        return getString(FIELD_LANGUAGE);
    }

}
