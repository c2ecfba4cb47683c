/*
 * Stand-in for Google Play services (not served by any registry): a result that is handed to a
 * callback on the main thread.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {

    void setResultCallback(ResultCallback<? super R> callback);
}
