package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

/**
 * HFTR Awards
 * Used to manage the awards users can earn through homefront
 */
@ParseClassName("HFTRAward")
public class HFTRAward extends ParseObject {

    //field names
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_IMAGE = "image";
    public static final String FIELD_IMAGETHUMB = "imageThumb";
    public static final String FIELD_DATE_ACTIVATED = "dateActivated";
    public static final String FIELD_DATE_DEACTIVATED = "dateDeactivated";

    public HFTRAward(){
        super();
    }

    /**
     * @return type of the award
     * * @see FIELD_TYPE
     */
    public String getType(){
        return this.getString(FIELD_TYPE);
    }

    public boolean hasImage(){
        return this.has(FIELD_IMAGE);
    }

    public ParseFile getImage(){
        return this.getParseFile(FIELD_IMAGE);
    }

    public ParseFile getImageThumb(){
        return this.getParseFile(FIELD_IMAGETHUMB);
    }

    /**
     * Gets the date activated, fetching the object in the background if the field is missing.
     * @return date that the award was activated, or the current date if not available
     */
    public Date getDateActivated(){
        Date activatedDate;
        if(!this.has(FIELD_DATE_ACTIVATED)){
            this.fetchIfNeededInBackground();
            //TODO: use some date representing this is new instead of current date
            activatedDate = new Date();
        } else {
            activatedDate = this.getDate(FIELD_DATE_ACTIVATED);
        }
        return activatedDate;
    }

    /**
     * Gets the date deactivated, fetching the object in the background if the field is missing.
     * @return date that the award was deactivated, or null if not available
     */
    public Date getDateDeactivated(){
        Date deactivatedDate;
        if(!this.has(FIELD_DATE_DEACTIVATED)){
            this.fetchIfNeededInBackground();
            deactivatedDate = null;
        } else {
            deactivatedDate = this.getDate(FIELD_DATE_DEACTIVATED);
        }
        return deactivatedDate;
    }

    public String toString(){
        return  "Type: " + getType() + ", hasImage: " + hasImage() + ", date activated: " + getDateActivated();
    }
}
