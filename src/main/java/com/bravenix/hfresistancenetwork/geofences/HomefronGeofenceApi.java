/*
 * Keeps one process-wide instance that owns a Google Play services location client and registers
 * circular geofences, whose transitions go to HomefrontGeofenceReceiver through a single
 * PendingIntent. updateLocation replaces the user fence, an exit-only circle around the latest
 * location. retainHFTRGeofences brings the server-supplied fences in line with the set of active
 * ids. That set is shared state and changes only inside the asynchronous result callbacks, so it
 * lags behind requests that are still pending. Adding may block for up to 25 seconds while the
 * client connects, and blockingConnect must not be called on the main thread.
 */
package com.bravenix.hfresistancenetwork.geofences;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.bravenix.hfresistancenetwork.api.HFTRGeofence;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HomefronGeofenceApi implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Request id of the user fence; the receiver compares exited ids against it to tell the user
     * fence apart from server fences.
     */
    public static final String USER_GEOFENCE = "user-geofence";

    /**
     * Created on the first getInstance call and then held statically, so the first Context passed
     * in is kept for the life of the process.
     */
    private static HomefronGeofenceApi api;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private PendingIntent mGeofencePendingIntent;
    private GeofencesAddRemoveListener addremoveListener;
    private GoogleApiClientConnectionListener connectionListener;

    /**
     * Ids taken to be registered with the location service; only the success callbacks change it,
     * so ids in pending requests are not in it yet.
     */
    private Set<String> activeGeofenceIdList = new HashSet<String>();

    /**
     * connect() returns at once; the outcome arrives later through onConnected or
     * onConnectionFailed.
     */
    private HomefronGeofenceApi(Context context)
    {
        this.mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        // The field is still null at this point, so createRequestPendingIntent builds a new intent
        // instead of returning the cached one.
        mGeofencePendingIntent = createRequestPendingIntent();
    }

    /**
     * The context is used only on the first call; every later call returns the existing instance
     * and ignores ctx.
     */
    public static HomefronGeofenceApi getInstance(Context ctx)
    {
        if(api == null){
            api = new HomefronGeofenceApi(ctx);
        }
        return api;
    }

    /**
     * Only disabling has an effect, which removes every active fence; enabling registers nothing
     * again until later update calls.
     */
    public void setEnabled(boolean enabled)
    {
        if(enabled == false)
        {
            clear();
        }
    }

    public void updateLocation(Location location)
    {
        System.out.println("GEO update location: " + location);
        // removeUserFence sends a request only if the user fence id is already active, so the
        // first update sends no removal.
        removeUserFence();
        // The radius comes from the config and is used in metres; for example, 500 gives a 500 m
        // circle around the reported position.
        int r = HomefrontApi.getInstance(mContext).getHomefrontConfig().getUserGeofenceRadius();
        Geofence.Builder fenceBuilder = new Geofence.Builder();
        fenceBuilder.setCircularRegion(location.getLatitude(), location.getLongitude(), (float) r);
        fenceBuilder.setRequestId(USER_GEOFENCE);
        // Exit-only, because the receiver only needs to know when the user has moved beyond the
        // radius.
        fenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        fenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        fenceBuilder.setNotificationResponsiveness(getNotificationResponsiveness());
        Geofence fence = fenceBuilder.build();
        List<Geofence> geoList = new ArrayList<Geofence>();
        geoList.add(fence);
        addGeofences(geoList);
    }

    /**
     * Seconds times 1000 gives milliseconds; for example, an interval of 30 gives 30000.
     */
    public int getNotificationResponsiveness()
    {
        // configured interval converted to milliseconds
        return 1000 * HomefrontApi.getInstance(mContext).getHomefrontConfig().getAndroidGPSUpdateInterval();
    }

    public int getLoiteringDelay()
    {
        // in ms
        return 10000;
    }

    /**
     * Scales each server radius before registration; at 1.0 a radius of 200 stays 200.0f.
     */
    public static final float GEO_RADIUS_FACTOR = 1.0f;


    /****************************
     * Registers the given fences that are not active yet and removes the
     * active fences, but the user fence, that are no longer in the given list.
     *
     * @param geofences
     */
    public void retainHFTRGeofences(List<HFTRGeofence> geofences)
    {
        // Collects only fences that are not yet active; fences that are already active are left in
        // place.
        List<Geofence> list = new ArrayList<Geofence>();
        Set<String> retainSet = new HashSet<String>();
        // Seeding the retain set with the user fence keeps the sync from ever removing it.
        retainSet.add(USER_GEOFENCE);
        for(HFTRGeofence g : geofences)
        {
            // Because the active set is updated only in callbacks, calling again before an earlier
            // add completes submits the same ids again.
            if(activeGeofenceIdList.contains(g.getObjectId()) == false)
            {
                Geofence.Builder fenceBuilder = new Geofence.Builder();
                fenceBuilder.setCircularRegion(g.getGeoLocation().getLatitude(), g.getGeoLocation().getLongitude(), g.getGeoRadius()* GEO_RADIUS_FACTOR);
                fenceBuilder.setRequestId(g.getObjectId());
                fenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                fenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
                fenceBuilder.setNotificationResponsiveness(getNotificationResponsiveness());
                fenceBuilder.setLoiteringDelay(getLoiteringDelay());
                Geofence fence = fenceBuilder.build();

                list.add(fence);
            }
            // Every given id is kept, whether it is new or already active.
            retainSet.add(g.getObjectId());
        }

        // Example: active {user-geofence, A, B} and given [B, C] give retain {user-geofence, B,
        // C}, remove {A} and add [C].
        Set<String> removeSet = new HashSet<String>();
        for(String activeGeofFence : activeGeofenceIdList)
        {
            if(retainSet.contains(activeGeofFence) == false)
            {
                removeSet.add(activeGeofFence);
            }
        }

        removeGeofences(removeSet);
        // adding is not sequenced after the removal has finished
        addGeofences(list);
    }

    private void addGeofences(final List<Geofence> listToAdd)
    {
       if ( !mGoogleApiClient.isConnected() )
        {
            // Waits up to 25 seconds for a connection. On failure the exception below reaches the
            // caller and nothing is submitted.
            ConnectionResult cr = mGoogleApiClient.blockingConnect(25, TimeUnit.SECONDS);
            if(cr.isSuccess() == false)
            {
                RuntimeException rtn = new RuntimeException("cannot connect to google services");
                rtn.printStackTrace();
                throw rtn;
            }
        }

        // An empty list makes no service call, but the connection check above has already run.
        if(listToAdd.isEmpty() == false)
        {
            for(Geofence g : listToAdd)
            {
                System.out.println("GEO prepping to add geofence: " + g.getRequestId());
            }
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    getGeofencingRequest(listToAdd),
                    mGeofencePendingIntent
            );
            // Runs later. Ids are recorded only on success, so a failed add leaves the active set
            // unchanged.
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if ( status.isSuccess() )
                    {
                        System.out.println("GEO successfully added geofences!");
                        for(Geofence g : listToAdd)
                        {
                            activeGeofenceIdList.add(g.getRequestId());
                        }
                    }
                    else if ( status.hasResolution() )
                    {
                        System.out.println("GEO COULD NOT ADD GEOFENCES (but there is a resolution)!");
                    }
                    else
                    {
                        System.out.println("GEO COULD NOT ADD GEOFENCES!");
                        Log.e("GEO", "Registering failed: " + status.getStatusMessage());
                    }
                }
            });
        }
    }

    /**
     * removeGeofences copies all ids, so the first call already includes the user fence if it is
     * active; the second call then requests that id again.
     */
    public void clear()
    {
        removeGeofences(activeGeofenceIdList);
        removeUserFence();
    }

    public void removeUserFence()
    {
        Set<String> set = new HashSet<String>();
        set.add(USER_GEOFENCE);
        // retainAll leaves the user fence id only when it is active, so an inactive user fence
        // produces an empty set and no request.
        set.retainAll(activeGeofenceIdList);
        removeGeofences(set);
    }

    public void removeGeofences(Set<String> rmvId)
    {
        // The ids are copied into a list first, so the callback removes exactly the ids that were
        // requested, even if the source set changes in the meantime.
        final List<String> listIds = new ArrayList<String>();
        for(String rmId: rmvId)
        {
            listIds.add(rmId);
        }
        // An empty set sends no request.
        if(listIds.size() != 0)
        {
            System.out.println("GEO remove geos:  " + listIds.size());
            PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient, listIds);
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // On failure the ids stay in the active set.
                    if ( status.isSuccess() )
                    {
                        activeGeofenceIdList.removeAll(listIds);
                    }
                }
            });
        }
    }

    private GeofencingRequest getGeofencingRequest(List<Geofence> list)
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A device already inside a fence when it is added gets an enter transition at once.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(list);
        return builder.build();
    }

    private void retainGeofences()
    {
    }


    /**
     * Log tag used by the connection callbacks.
     */
    public final String TAG = "GEO";

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Notifies the listener, if one is set, before calling retainGeofences.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        System.out.println("GEO ON CONNECTED TO GOOGLEAPI");
        if(connectionListener != null)
        {
            connectionListener.onApiClientConnected();
        }

        retainGeofences();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        if(connectionListener != null)
        {
            connectionListener.onApiClientSuspended();
        }
        // The suspension cause code is logged after the listener has been told.
        Log.e(TAG, "onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        if(connectionListener != null)
        {
            connectionListener.onApiClientConnectionFailed(connectionResult);
        }
        Log.e(TAG, "onConnectionFailed: " + connectionResult.getErrorCode());
    }

    public void destroy()
    {
    }

    /**
     * After construction this returns the cached intent that every add request uses.
     */
    public PendingIntent getRequestPendingIntent()
    {
        return createRequestPendingIntent();
    }

    /**
     * Returns the cached intent when it exists. Otherwise it builds a service PendingIntent with
     * request code 0 and FLAG_UPDATE_CURRENT, so repeated builds for the same component resolve to
     * one PendingIntent.
     */
    private PendingIntent createRequestPendingIntent()
    {
        if (mGeofencePendingIntent != null)
        {
            return mGeofencePendingIntent;
        }
        else
        {
            Intent intent = new Intent(mContext, HomefrontGeofenceReceiver.class);
            return PendingIntent.getService(
                    mContext,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
