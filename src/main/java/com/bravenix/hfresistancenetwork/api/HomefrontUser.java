/*
 * Extends the Parse user class with typed getters and setters for profile columns such as names,
 * birth date, country, gender, newsletter flag and linked platform account ids. Setters only stage
 * values on the object, and nothing here saves it. It also keeps an in-memory copy of a previous
 * nickname and email, which a caller can put back with recoverNickname and recoverEmail.
 */
package com.bravenix.hfresistancenetwork.api;

import com.parse.ParseClassName;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class HomefrontUser
 */
@ParseClassName("_User")
public class HomefrontUser extends ParseUser{
    public static final String FIELD_FIRSTNAME = "firstname";
    public static final String FIELD_REGISTEREDFROMGAME = "registeredFromGame";

    public static final String FIELD_EMAIL_VERIFIED = "emailVerified";
    public static final String FIELD_NICKNAME = "nickname";
    public static final String FIELD_LASTNAME ="lastname";
    public static final String FIELD_DOB = "dob";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_ISSUBSCRIBEDTONEWSLETTER = "isSubscribedToNewsletter";
    public static final String FIELD_PLATFORMXBOXACCOUNTID = "platformXboxAccountId";
    public static final String FIELD_PLATFORMSTREAMACCOUNTID = "platformSteamAccountId";
    public static final String FIELD_PLATFORMPSNACCOUNTID = "platformPs4AccountId";
    /**
     * An empty string means no saved value, and recoverNickname and recoverEmail do nothing while
     * their field is still empty, so setOldNickname or setOldEmail must run first.
     */
    String mOldNickName = "";
    String mOldEmail = "";

    public HomefrontUser(){
        super();
    }

    public String getFirstname(){
        return this.getString(FIELD_FIRSTNAME);
    }

    public String getLastname(){
        return this.getString(FIELD_LASTNAME);
    }

    public String getNickname(){
        return this.getString(FIELD_NICKNAME);
    }

    public void setFirstname(String userFirstName){
        this.put(FIELD_FIRSTNAME, userFirstName);
    }

    public void setLastname(String userLastName){
        this.put(FIELD_LASTNAME, userLastName);
    }

    public void setNickname(String nickName){
        this.put(FIELD_NICKNAME, nickName);
    }

    public void setRegisteredFromGame(String registerFromGame){
        this.put(FIELD_REGISTEREDFROMGAME, "HFTR");
    }

    public String getRegisteredFromGame(){
        return this.getString(FIELD_REGISTEREDFROMGAME);
    }

    /**
     * Formats as month/day/year with a two-digit year, so 5 March 2001 becomes "03/05/01", and a
     * missing dob gives an empty string rather than null.
     */
    public String getDobAsString(){
        String date = "";
        if (getDob() == null){
            date = "";
        } else {
            //TODO: Find a better way to localize
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
            date = formatter.format( getDob());
        }
        return date;
    }

    /**
     * Stores the string "true", not a boolean, in registeredFromGame.
     */
    public void setRegisteredFromGame(){
        this.put(FIELD_REGISTEREDFROMGAME, "true");
    }

    /**
     * Null when no birth date is stored, which getDobAsString checks before formatting.
     */
    public Date getDob(){
        return this.getDate(FIELD_DOB);
    }
    public void setDob(Date dob){
        this.put(FIELD_DOB, dob);
    }
    public String getCountry(){
        return this.getString(FIELD_COUNTRY);
    }
    public void setCountry(String country){
        this.put(FIELD_COUNTRY, country);
    }
    public String getGender(){
        return this.getString(FIELD_GENDER);
    }
    public void setGender(String gender){
        this.put(FIELD_GENDER, gender);
    }
    /**
     * getBoolean yields false when the column is unset.
     */
    public boolean getIsSubscribedToNewsletter(){
        return this.getBoolean(FIELD_ISSUBSCRIBEDTONEWSLETTER);
    }
    public void setIsSubscribedToNewsletter(boolean isSubscribedToNewsletter){
        this.put(FIELD_ISSUBSCRIBEDTONEWSLETTER, isSubscribedToNewsletter);
    }
    public String getPlatformxboxaccountid(){
        return this.getString(FIELD_PLATFORMXBOXACCOUNTID);
    }
    public String getPlatformpsnaccountid(){
        return this.getString(FIELD_PLATFORMPSNACCOUNTID);
    }
    public String getPlatformstreamaccountid(){
        return this.getString(FIELD_PLATFORMSTREAMACCOUNTID);
    }

    /**
     * Reads Parse's built-in emailVerified column, and like the newsletter flag an absent value
     * reads as false.
     */
    public boolean isEmailVerified(){
        return getBoolean(FIELD_EMAIL_VERIFIED);
    }

    public void setOldNickname(String n){
        mOldNickName = n;
    }

    public void setOldEmail(String em){
        mOldEmail = em;
    }

    public void recoverEmail(){
        if(!mOldEmail.isEmpty()){
            // setEmail changes the user's email locally, and saving is left to the caller.
            setEmail(mOldEmail);
        }
    }

    public void recoverNickname(){
        if(!mOldNickName.isEmpty()){
            // Restores through setNickname, so the old value is staged like any other edit and
            // needs a save to reach the server.
            setNickname(mOldNickName);
        }
    }

}
