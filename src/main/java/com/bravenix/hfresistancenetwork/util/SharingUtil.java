package com.bravenix.hfresistancenetwork.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Utility class to share plain text through the system share sheet.
 */
public class SharingUtil {

    /**
     * Request code the share sheet is started with; the hosting activities react to it in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SHARE = 120;

    /**
     * Opens the share chooser for the given text.
     *
     * @param subject
     *            Subject of the shared text, may be empty
     * @param text
     *            The text to share
     * @param activity
     *            The activity that receives the result under request code 120
     */
    public static void share(String subject, String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooser = Intent.createChooser(intent, null);
        activity.startActivityForResult(chooser, REQUEST_CODE_SHARE);
    }
}
