/*
 * Feeds ranged beacons into a StatusKitManager and triggers event upload, doing each on an
 * AsyncTask background thread so the caller does not wait on the manager. rangeAll converts each
 * beacon to a TrackableProximityBeacon and records it, while uploadEvents runs the manager's
 * upload in its own task.
 */
package com.radiusnetworks.proximity.statuskit;

import android.os.AsyncTask;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.StatusKitManager;
import com.radiusnetworks.statuskit.TrackableBeacon;

import java.util.Calendar;
import java.util.Collection;

public final class StatusKitAdapter {
    private final StatusKitManager statusKitManager;

    public StatusKitAdapter(StatusKitManager statusKitManager) {
        this.statusKitManager = statusKitManager;
    }

    public void rangeAll(Collection<ProximityKitBeacon> rangedBeacons) {
        // Taken on the calling thread, so every beacon from one ranging callback shares this time
        // rather than the time the background task runs.
        final Calendar date = Calendar.getInstance();

        for (final Collection<ProximityKitBeacon> beacons : new Collection[] {rangedBeacons}) {
            new AsyncTask<Collection<ProximityKitBeacon>, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Collection<ProximityKitBeacon>... params) {
                    if (statusKitManager == null) {
                        return false;
                    }

                    for (Collection<ProximityKitBeacon> beacons : params) {
                        // Holding the manager's lock keeps the recording from concurrent rangeAll
                        // tasks from interleaving.
                        synchronized (statusKitManager) {
                            for (ProximityKitBeacon beacon : beacons) {
                                TrackableBeacon trackableBeacon = TrackableProximityBeacon.fromBeacon(beacon);
                                statusKitManager.rangedBeacon(trackableBeacon, date);
                            }
                        }
                    }

                    return true;
                }
            }.execute(beacons);
        }
    }

    public void uploadEvents() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                statusKitManager.uploadEvents();
                return null;
            }
        }.execute();
    }
}
