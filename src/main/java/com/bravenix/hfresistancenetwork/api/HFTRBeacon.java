package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Describes the HFTRBeacon class as referenced in the parser
 */
@ParseClassName("HFTRBeacon")
public class HFTRBeacon extends ParseObject {

    private static final String FIELD_UUID = "uuid";
    private static final String FIELD_MAJORVERSION = "majorVersion";
    private static final String FIELD_MINORVERSION = "minorVersion";
    private static final String FIELD_RADIUS = "radius";
    private static final String FIELD_NOTIFICATION = "messageNotification";
    private static final String FIELD_ACTION = "messageAction";
    private static final String FIELD_ASSOCIATEDAWARD = "associatedAward";

    public HFTRBeacon(){
        super();
    }

    /**
     * The UUID field of the beacon
     * @return beacon's UUID
     */
    public String getUuid(){
        return this.getString(FIELD_UUID);
    }

    public String getFieldMajorVersion() {
        return getString(FIELD_MAJORVERSION);
    }

    public String getFieldMinorVersion() {
        return getString(FIELD_MINORVERSION);
    }

    public int getRadius(){
        return this.getInt(FIELD_RADIUS);
    }

    /**
     *
     * @return notification message, or null if none was found
     */
    public String getNotification(){
        return this.getString(FIELD_NOTIFICATION);
    }

    /**
     *
     * @return message action, or null if none was found
     */
    public String getAction(){
        return this.getString(FIELD_ACTION);
    }

    public HFTRAward getAward(){
        return (HFTRAward)this.get(FIELD_ASSOCIATEDAWARD);
    }


}
