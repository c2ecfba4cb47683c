/*
 * Reads the app's remote settings from a ParseConfig snapshot given at construction and turns them
 * into plain Java maps and numbers. The map builders walk JSON objects keyed by language and
 * lowercase most of those keys. On any error they print the stack trace and return whatever they
 * collected so far, so callers get a partial or empty map instead of an exception. The scalar
 * getters pass straight through to the config.
 */
package com.bravenix.hfresistancenetwork.api;

import com.bravenix.hfresistancenetwork.api.event.VideoEvent;
import com.parse.ParseConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the reading of parse config values of Homefront
 *
 * Usage:
 * HomefrontConfig config = new HomefrontConfig(ParseConfig.getCurrentConfig());
 * config.getLanguageToFeedUrlMap();
 */

public class HomefrontConfig {
    /**
     * Fixed at construction, so seeing newer values needs a new instance built from a newer
     * snapshot.
     */
    private ParseConfig config;

    public HomefrontConfig(ParseConfig config){
        this.config = config;
    }

    /**
     * Gets the key/value map of urls to open for linking user's accounts
     */
    public Map<String, String> getLanguageToAccountLinkUrlMap(){
        Map<String, String> languageLinkUrls = new HashMap<>();

        try {
            JSONObject columnValue = config.getJSONObject("linkAccount");
            Iterator<String> keys = columnValue.keys();
            while( keys.hasNext() ) {
                String languageLcKey = keys.next();
                String linkUrl = columnValue.getString(languageLcKey);
                // Keys are lowercased, so "EN" and "en" land on the same entry, and whichever the
                // iterator yields last wins.
                languageLinkUrls.put(languageLcKey.toLowerCase(), linkUrl);
            }
        } catch (Throwable t){
            // Catching Throwable means a missing linkAccount key, a non-string value or even an
            // Error ends the loop, leaving only the entries added before it.
            t.printStackTrace();
        }
        return languageLinkUrls;
    }

    public Map<String, List<VideoEvent>> getVideoUrlAwardMap(){
        Map<String, List<VideoEvent>> videoUrlAwardMap = new HashMap<>();
        try {

            JSONObject columnValue = config.getJSONObject("awardsViewURL");
            Iterator<String> keys = columnValue.keys();
            while( keys.hasNext() ) {
                String languageLcKey = keys.next();
                List<VideoEvent> vList = new ArrayList<VideoEvent>();
                // Each language maps to an array of objects with url and award_type, and an entry
                // missing either field throws and stops the whole map at that point.
                JSONArray jarr = columnValue.getJSONArray(languageLcKey);

                for(int i = 0;i<jarr.length();i++)
                {
                    JSONObject jsonvalue=jarr.getJSONObject(i);
                    String url = jsonvalue.getString("url");
                    String awType = jsonvalue.getString("award_type");
                    vList.add(new VideoEvent(url, awType));
                }

                // The list is added only after its array is fully parsed, so one bad entry drops
                // that language's whole list.
                videoUrlAwardMap.put(languageLcKey.toLowerCase(), vList);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }

        return videoUrlAwardMap;
    }

    public boolean getLinkAccountVisibity(){
        return config.getBoolean("linkAccountVisible");
    }

    /**
     * Gets the Map of language:url values of news feed URLs
     */
    public Map<String, String> getLanguageToFeedUrlMap(){
        Map<String, String> newsFeedsUrls = new HashMap<>();

        try {

            System.out.println("config.getJSONObject('newsFeed'): " + config.getJSONObject("newsFeed"));
            JSONObject columnValue = config.getJSONObject("newsFeed");
            Iterator<String> keys = columnValue.keys();
            while( keys.hasNext() ) {
                String languageLcKey = keys.next();

                String feedUrl = columnValue.getString(languageLcKey);
                newsFeedsUrls.put(languageLcKey.toLowerCase(), feedUrl);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }

        return newsFeedsUrls;
    }

    /**
     * Gets the minimum app version of the android app.
     */
    public float getAndroidAppMinimumVersion(){
        // The stored number is narrowed to float, so a value like 1.2 becomes the nearest float
        // rather than an exact decimal.
        return config.getNumber("androidAppMinimumVersion").floatValue();
    }

    public Map<String, Map<String,String>> getMorePageMap(){
        Map<String, Map<String,String>> map = new HashMap<>();

        try {
            JSONObject columnValue = config.getJSONObject("morePage");
            Iterator<String> keys = columnValue.keys();
            while( keys.hasNext() ) {
                String morePageKey = keys.next();
                JSONObject languageValue = columnValue.getJSONObject(morePageKey);
                Iterator<String> languageKeys = languageValue.keys();

                Map<String, String> languageToString = new HashMap<>();
                // The inner map is registered before it is filled, so a failure midway leaves that
                // page key with a partial language map. Unlike the other maps, language keys here
                // keep their case.
                map.put(morePageKey, languageToString);

                while( languageKeys.hasNext() ) {
                    String languageLcKey = languageKeys.next();
                    languageToString.put(languageLcKey, languageValue.getString(languageLcKey));
                }
            }

        } catch (Throwable t){
            t.printStackTrace();
        }

        return map;
    }


    public int getUserGeofenceRadius(){
        return config.getInt("userGeofenceRadius");
    }

    public String getNewsFeedStoryPostfix(){
        return config.getString("newsFeedStoryPostfix");
    }

    public int getUpdateFrequency(){
         return getAwardsUpdateFrequency();
    }

    public int getAwardsUpdateFrequency(){
        return config.getInt("awardsUpdateFrequency");
    }

    public int getAndroidGPSUpdateInterval(){
        return config.getInt("androidGPSUpdateInterval");
    }
}
