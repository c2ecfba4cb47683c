/*
 * Holds beacon sessions and lets callers read or delete those last seen by a time.
 */
package com.radiusnetworks.statuskit;

import java.util.Calendar;
import java.util.Iterator;

interface SessionStore<E> {
    Iterator<E> findStaleSessions(Calendar calendar);

    void recordSighting(TrackableBeacon beacon, Calendar occurredAt);

    void deleteStaleSessions(Calendar calendar);
}
