/*
 * Stand-in for Google Play services (not served by any registry): the older location client.
 * connect() succeeds at once (onConnected follows on the main thread); geofences go to the same
 * registry as LocationServices.GeofencingApi, so StandInGeofencingApi.sendTransition delivers
 * their transitions; results are SUCCESS, told on the main thread. The static readers parse the
 * transition intent as GeofencingEvent does.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;

public class LocationClient implements GooglePlayServicesClient {

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private final ConnectionCallbacks connectionCallbacks;
    private boolean connected;

    /**
     * The context and the failure listener are ignored, so connecting never fails here; the Play
     * services client can report a failed connection to onConnectionFailed.
     */
    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        synchronized (this) {
            connected = true;
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                connectionCallbacks.onConnected(null);
            }
        });
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Registers whether or not connect() has completed, and always reports SUCCESS; the Play
     * services client throws IllegalStateException when it is not connected.
     */
    public void addGeofences(final List<Geofence> geofences, PendingIntent pendingIntent,
            final OnAddGeofencesResultListener listener) {
        StandInGeofencingApi.register(geofences, pendingIntent);
        final String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
            }
        });
    }

    public void removeGeofences(final List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
        LocationServices.GeofencingApi.removeGeofences(null, geofenceRequestIds);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
                        geofenceRequestIds.toArray(new String[0]));
            }
        });
    }

    public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
        StandInGeofencingApi.unregister(pendingIntent);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
            }
        });
    }

    public static int getErrorCode(Intent intent) {
        return GeofencingEvent.fromIntent(intent).getErrorCode();
    }

    public static int getGeofenceTransition(Intent intent) {
        return GeofencingEvent.fromIntent(intent).getGeofenceTransition();
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        return GeofencingEvent.fromIntent(intent).getTriggeringGeofences();
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
