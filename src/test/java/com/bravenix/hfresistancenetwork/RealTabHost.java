package com.bravenix.hfresistancenetwork;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run: Robolectric's own TabHost shadow keeps fake tabs and finds no TabWidget while a
 * fragment's view is not yet attached to its activity, where the app sets its tabs up.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs, which Robolectric fakes too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
