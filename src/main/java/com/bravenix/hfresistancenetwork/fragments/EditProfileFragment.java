package com.bravenix.hfresistancenetwork.fragments;

import android.support.v4.app.Fragment;

/**
 * Placeholder shown in the profile page while a user is logged in. It has no view of its own:
 * the read-only profile data is shown by ProfileFragment and editing is done in
 * EditProfileActivity.
 */
public class EditProfileFragment extends Fragment {

    public EditProfileFragment() {
    }
}
