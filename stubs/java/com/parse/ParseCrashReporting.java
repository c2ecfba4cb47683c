/*
 * Stand-in for Parse's crash-reporting add-on (a separate jar that no registry serves; the crash
 * service itself has been shut down). Enabling it does nothing.
 */
package com.parse;

import android.content.Context;

public class ParseCrashReporting {

    private ParseCrashReporting() {
    }

    /**
     * Does nothing: there is no crash-reporting service to send reports to.
     */
    public static void enable(Context context) {
    }
}
