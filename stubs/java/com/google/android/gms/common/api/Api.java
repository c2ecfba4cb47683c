/*
 * Stand-in for Google Play services (not served by any registry): names an API that a
 * GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public Api() {
    }

    /**
     * Options an API is added with.
     */
    public interface ApiOptions {

        /** Options that may be left out. */
        interface NotRequiredOptions extends ApiOptions {
        }

        /** An API that takes no options. */
        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
