/*
 * Picks and caches the geofence backend that matches the Google Play services version declared in
 * the app's manifest metadata, and parses transition intents with the matching parser.
 * getGeofenceManager must succeed first. It rejects unsupported SDKs or versions, builds the v4 or
 * v5 manager once, and records the choice in sVersion, which getGeofenceTransition reads later.
 * All state is static and shared across the process, including the debug flag that gates logd.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.radiusnetworks.proximity.geofence.v4.GeofenceManager_v4;
import com.radiusnetworks.proximity.geofence.v4.GeofenceTransition_v4;
import com.radiusnetworks.proximity.geofence.v5.GeofenceManager_v5;
import com.radiusnetworks.proximity.geofence.v5.GeofenceTransition_v5;

public class GeofenceServiceManager {
    public static final String TAG = "Proximity.GeofenceManager";

    public static GeofenceManager getGeofenceManager(Context context) throws GooglePlayServicesException {
        // The error check runs on every call, even after a manager is cached, so a rejected
        // configuration always throws.
        final String playServicesError = getPlayServicesError(context);

        if ( playServicesError != null ) {
            throw new GooglePlayServicesException(playServicesError);
        }

        // Only the first successful call chooses the manager. Later calls return the cached
        // instance and keep the first version.
        if ( geofenceManager == null ) {
            // Example: a declared code of 4242000 passes the range check and is below 5000000, so
            // the v4 manager is built; a code of 6000000 gives v5.
            switch (getPlayServicesVersionStatus(context)) {
                case "v4":
                    geofenceManager = GeofenceManager_v4.getInstanceForApplication(context);
                    sVersion = "v4";
                    break;
                case "v5":
                    geofenceManager = GeofenceManager_v5.getInstanceForApplication(context);
                    sVersion = "v5";
                    break;
                default:
                    throw new GooglePlayServicesException("Google Play services version must be registered in AndroidManifest.xml.");
            }
        }

        return geofenceManager;
    }

    protected String getVersion() {
        return new String(sVersion);
    }

    protected static String sVersion = null;

    public static GeofenceTransition getGeofenceTransition(Intent intent) {
        logd(TAG, "getGeofenceTransition for version " + sVersion);

        // sVersion stays null until getGeofenceManager has succeeded in this process. In that
        // case, and for any value other than v4 or v5, the v5 parser is used.
        if ( sVersion != null ) {
            switch (sVersion) {
                case "v4":
                    return GeofenceTransition_v4.getNewInstance(intent);
                case "v5":
                    return GeofenceTransition_v5.getNewInstance(intent);
                default:
                    break;
            }
        }

        return GeofenceTransition_v5.getNewInstance(intent);
    }

    private static String getPlayServicesError(Context context) {
        String result = null;

        final int core_version = getPlayServicesVersionCode(context);

        // The checks run in order and the first failure wins: SDK below 9, then a missing version
        // (code 0), then a code outside 4242000 to 6587000. For example, 7000000 yields the range
        // message. A null result means the setup is supported.
        if ( Build.VERSION.SDK_INT < REQUIRED_MIN_SDK ) {
            result = "Not supported prior to SDK " + REQUIRED_MIN_SDK + ". Method invocation ignored.";
        }
        else if ( core_version == 0 ) {
            result = "Google Play services version must be registered in AndroidManifest.xml.";
        }
        else if ( core_version < MIN_GOOGLE_PLAY_VERSION || core_version > MAX_GOOGLE_PLAY_VERSION ) {
            result = "Only supported for Google Play Services Library versions " + MIN_GOOGLE_PLAY_VERSION_FORMATTED + " through " + MAX_GOOGLE_PLAY_VERSION_FORMATTED;
        }

        return result;
    }

    private static String getPlayServicesVersionStatus(Context context) {
        int core_version = getPlayServicesVersionCode(context);

        logd(TAG, "GOOGLE_PLAY_SERVICES_VERSION_CODE = " + core_version);

        // Zero means the metadata key was absent or could not be read, and it lands in the default
        // branch of the caller's switch.
        if (core_version == 0) {
            return "error";
        }
        else if (core_version >= 5000000) {
            return "v5";
        }
        else {
            return "v4";
        }
    }

    private static int getPlayServicesVersionCode(Context context) {
        int core_version = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // metaData is null when the manifest declares no meta-data at all
            if (aBundle != null) {
                // Bundle.getInt returns 0 when the key is missing, and callers treat 0 as an
                // undeclared version.
                core_version = aBundle.getInt("com.google.android.gms.version");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package leaves the code at 0 instead of propagating
            // the exception.
            e.printStackTrace();
        }
        return core_version;
    }

    public static void debugOn() {
        GeofenceServiceManager.debugEnabled = true;
    }

    public static void debugOff() {
        GeofenceServiceManager.debugEnabled = false;
    }

    /**
     * Nothing is written unless debugOn has been called.
     */
    public static void logd(String tag, String message) {
        if (GeofenceServiceManager.debugEnabled) {
            Log.d(tag, message);
        }
    }

    /**
     * The integer bounds encode the formatted versions, 4.2.42 as 4242000 and 6.5.87 as 6587000.
     * Both ends are inclusive.
     */
    public static final int REQUIRED_MIN_SDK = 9;
    public static final String MIN_GOOGLE_PLAY_VERSION_FORMATTED = "4.2.42";
    public static final int MIN_GOOGLE_PLAY_VERSION = 4242000;
    public static final String MAX_GOOGLE_PLAY_VERSION_FORMATTED = "6.5.87";
    public static final int MAX_GOOGLE_PLAY_VERSION = 6587000;

    private static boolean debugEnabled = false;

    private static Context appContext = null;
    /**
     * Only getGeofenceManager assigns this, and it is never reset here.
     */
    private static GeofenceManager geofenceManager = null;
}
