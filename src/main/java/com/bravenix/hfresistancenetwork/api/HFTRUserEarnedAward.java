/*
 * Maps the HFTRUserEarnedAward Parse class, a link row that joins one user to one award and adds
 * an optional metadata string.
 */
package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * User Earned Award Class
 */
@ParseClassName("HFTRUserEarnedAward")
public class HFTRUserEarnedAward extends ParseObject {

    /**
     * updatedAt and createdAt are Parse's built-in timestamp columns, and none of the methods here
     * read them.
     */
    public static final String FIELD_ASSOCIATEDUSER = "associatedUser";
    public static final String FIELD_ASSOCIATEDAWARD = "associatedAward";
    public static final String FIELD_UPDATE_AT = "updatedAt";
    public static final String FIELD_AWARDMETA = "awardMeta";
    public static final String FIELD_CREATEDAT = "createdAt";

    public HomefrontUser getUser(){
        return (HomefrontUser) this.get(FIELD_ASSOCIATEDUSER);
    }

    public HFTRAward getAward(){
        return (HFTRAward)this.get(FIELD_ASSOCIATEDAWARD);
    }

    /**
     * put only stages the pointer on this object, and it reaches the server when the caller saves
     * the object.
     */
    public void setAward(HFTRAward award){
        this.put(FIELD_ASSOCIATEDAWARD, award);
    }

    public void setUser(HomefrontUser user){
        this.put(FIELD_ASSOCIATEDUSER, user);
    }

    public String getAwardMeta() {return this.getString(FIELD_AWARDMETA);}

}
