/*
 * Maps the HFTRAwardLocalization Parse class to typed getters for an award's name, description and
 * notification text in one language, with a pointer back to the award. Besides the stored columns,
 * it carries an earned date that exists only on the Java object and is set by callers through
 * setAwardEarnedDate.
 */
package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

/**
 * HFTR Awards
 * Used to manage the award localizations
 */
@ParseClassName("HFTRAwardLocalization")
public class HFTRAwardLocalization extends ParseObject {

    // column names
    public static final String FIELD_AWARD = "associatedAward";
    public static final String FIELD_LANGUAGE = "language";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_MESSAGE_NOTIFICATION = "messageNotification";

    // the earned award date, stored alongside the localization
    Date mAwardEarnedDate = new Date(0);

    public HFTRAwardLocalization(){
        super();
    }

    /**
     * @return name associated to the award
     */
    public String getName(){
        return this.getString(FIELD_NAME);
    }

    public String getDescription(){
        return this.getString(FIELD_DESCRIPTION);
    }

    public String getLanguage() {
        return getString(FIELD_LANGUAGE);
    }

    /**
     * The cast throws ClassCastException if the column holds another Parse class, and the result
     * is null when the pointer is unset.
     */
    public HFTRAward getAward(){
        return (HFTRAward)this.get(FIELD_AWARD);
    }

    public String getMessageNotification() {
        return getString(FIELD_MESSAGE_NOTIFICATION);
    }

    /**
     * Returns the epoch (new Date(0)) until setAwardEarnedDate runs, because this field is never
     * read from or written to a Parse column.
     */
    public Date getAwardEarnedDate() {
        return mAwardEarnedDate;
    }

    public void setAwardEarnedDate(Date date) {
        mAwardEarnedDate = date;
    }
}
