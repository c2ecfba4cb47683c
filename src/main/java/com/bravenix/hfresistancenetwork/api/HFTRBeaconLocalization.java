/*
 * Maps the HFTRBeaconLocalization Parse class, exposing a beacon's notification message in one
 * language together with the beacon it belongs to.
 */
package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Class HFTRBeaconLocalization
 * Localized notification message of a beacon.
 */
@ParseClassName("HFTRBeaconLocalization")
public class HFTRBeaconLocalization extends ParseObject {

    private static final String FIELD_BEACON = "associatedBeacon";
    private static final String FIELD_LANGUAGE = "language";
    private static final String FIELD_MESSAGE_NOTIFICATION = "messageNotification";

    public HFTRBeaconLocalization(){
        super();
    }


    /**
     * Casts the associatedBeacon pointer, so a value of another Parse class throws
     * ClassCastException.
     */
    public HFTRBeacon getBeacon(){
        return (HFTRBeacon)this.get(FIELD_BEACON);
    }

    public String getMessageNotification() {
        return getString(FIELD_MESSAGE_NOTIFICATION);
    }

    public String getLanguage() {
        return getString(FIELD_LANGUAGE);
    }

}
