/*
 * Sets up app-wide services when the process starts. It ensures a data directory exists, enables
 * the Parse local datastore, prepares the HomefrontApi singleton and saves the current Parse
 * installation in the background. It also holds a static reference to the foreground activity,
 * which activities set in onResume and clear in onPause.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.util.Constants;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.io.File;

/**
 * Custom application class for our Homefront app.
 */
public class HomefrontApplication extends Application {

    // our instance of the HomefrontAPI
    private HomefrontApi api;

    // our current activity
    private static Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Create our data directory if it doesn't exist
        File file = new File(Constants.sdCardDir + Constants.dataDir);
        // If a plain file already has this name, it is deleted and replaced by a directory. mkdir
        // creates only the last path component, and a failure is only logged.
        if (!file.exists() || !file.isDirectory()) {
            if (file.exists()) {
                file.delete();
            }
            if (!file.mkdir()) {
                Log.e("HomefrontApplication", "Failed to create directory: " + file.getAbsolutePath());
            }
        }

        // Enable the Local Datastore
        Parse.enableLocalDatastore(this);

        // Setup our API
        api = HomefrontApi.getInstance(this);
        api.makeLocaleCorrect();
        api.onCreate();

        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        Log.w("LOG", "android id: " + android_id);

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        Log.w("Log", "installation ID: " + installation.getInstallationId());

        // The save is not awaited, and startup continues at once.
        installation.saveInBackground();

        String pushType = (String) ParseInstallation.getCurrentInstallation().get("pushType");
        
        Log.w("Application","Push type: " + pushType + ", package name: " + getPackageName());
    }

    /**
     * Stores a strong static reference. getCurrentActivity returns null whenever no registered
     * activity is in the foreground.
     */
    public static void setCurrentActivity(Activity act) {
        mCurrentActivity = act;
    }

    public static Context getCurrentActivity() {
        return mCurrentActivity;
    }
}
