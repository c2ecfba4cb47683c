/*
 * Stand-in for Google Play services (not served by any registry): the GeofencingApi behind
 * LocationServices.GeofencingApi. It keeps the registered geofences with their PendingIntents in
 * a process-wide registry keyed by request id. As there is no device location service,
 * transitions are sent with sendTransition, which delivers them the way Play services does: by
 * sending the registered PendingIntent with the transition as extras that GeofencingEvent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInGeofencingApi implements GeofencingApi {

    private static final String TAG = "GeofencingApi";

    /** Registered geofences by request id, in registration order. */
    private static final Map<String, Registration> registry = new LinkedHashMap<String, Registration>();

    StandInGeofencingApi() {
    }

    /**
     * Registers the request's geofences with the PendingIntent their transitions are sent to; a
     * geofence with the request id of a registered one replaces it. The result is success.
     */
    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest,
            PendingIntent pendingIntent) {
        return addGeofences(client, geofencingRequest.getGeofences(), pendingIntent);
    }

    /**
     * The older form of the call, with the geofences as a list.
     */
    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
            PendingIntent pendingIntent) {
        register(geofences, pendingIntent);
        return successResult();
    }

    /**
     * Adds the geofences to the registry; LocationClient shares it.
     */
    static void register(List<Geofence> geofences, PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            throw new NullPointerException("PendingIntent must not be null");
        }
        synchronized (registry) {
            for (Geofence geofence : geofences) {
                registry.put(geofence.getRequestId(), new Registration(geofence, pendingIntent));
            }
        }
    }

    /**
     * Drops the geofences registered with the PendingIntent.
     */
    static void unregister(PendingIntent pendingIntent) {
        synchronized (registry) {
            registry.values().removeIf(registration -> registration.pendingIntent.equals(pendingIntent));
        }
    }

    /**
     * Drops the geofences with the given request ids; unknown ids are ignored. The result is
     * success.
     */
    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        synchronized (registry) {
            for (String requestId : geofenceRequestIds) {
                registry.remove(requestId);
            }
        }
        return successResult();
    }

    /**
     * Returns the geofences registered now, in registration order. Each is a StandInGeofence.
     */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (registry) {
            List<Geofence> geofences = new ArrayList<Geofence>();
            for (Registration registration : registry.values()) {
                geofences.add(registration.geofence);
            }
            return geofences;
        }
    }

    /**
     * Reports a transition of the given registered geofences, as Play services does when the
     * device crosses them: the PendingIntent of each geofence is sent with the transition as
     * extras (one send per PendingIntent, carrying all its geofences). Ids that are not
     * registered, or not registered for this transition type, are skipped.
     *
     * @param context
     *            The context to send the PendingIntents with
     * @param transition
     *            Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL
     * @param requestIds
     *            The request ids of the crossed geofences
     * @return the number of geofences the transition was delivered for
     */
    public static int sendTransition(Context context, int transition, String... requestIds) {
        Map<PendingIntent, ArrayList<String>> byIntent = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        synchronized (registry) {
            for (String requestId : requestIds) {
                Registration registration = registry.get(requestId);
                if (registration == null || !registration.hasTransition(transition)) {
                    continue;
                }
                ArrayList<String> ids = byIntent.get(registration.pendingIntent);
                if (ids == null) {
                    ids = new ArrayList<String>();
                    byIntent.put(registration.pendingIntent, ids);
                }
                if (!ids.contains(requestId)) {
                    ids.add(requestId);
                }
            }
        }

        int delivered = 0;
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofencingEvent.NO_ERROR);
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue());
            try {
                entry.getKey().send(context, 0, fillIn);
                delivered += entry.getValue().size();
            } catch (PendingIntent.CanceledException e) {
                // like Play services, drop geofences whose PendingIntent is gone
                Log.w(TAG, "PendingIntent canceled, removing geofences " + entry.getValue());
                synchronized (registry) {
                    for (String requestId : entry.getValue()) {
                        registry.remove(requestId);
                    }
                }
            }
        }
        return delivered;
    }

    /**
     * Returns the registered geofence with the given request id, or null.
     */
    static Geofence findGeofence(String requestId) {
        synchronized (registry) {
            Registration registration = registry.get(requestId);
            return registration == null ? null : registration.geofence;
        }
    }

    /**
     * A result that reports success to its callback on the main thread.
     */
    private static PendingResult<Status> successResult() {
        final Status status = new Status(0, null);
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(final ResultCallback<? super Status> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(status);
                    }
                });
            }
        };
    }

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }

        boolean hasTransition(int transition) {
            if (geofence instanceof StandInGeofence) {
                return (((StandInGeofence) geofence).getTransitionTypes() & transition) != 0;
            }
            return true;
        }
    }
}
