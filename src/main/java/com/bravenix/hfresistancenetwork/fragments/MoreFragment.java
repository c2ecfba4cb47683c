/*
 * Builds the More menu: a share action, several rows that each open a web page chosen from the app
 * config, a notification switch, and a row that either signs the user out or opens the login
 * screen. Web rows go through showUrlOpenDialog, which looks up the URL by page key and current
 * app language and asks for confirmation before handing it to the browser. Sign-out is
 * asynchronous. The confirm button calls logout and shows a loading state, and the LogoutEvent
 * delivered through EventBus later hides it and, on success, restarts at the walkthrough.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.AuthenticateActivity;
import com.bravenix.hfresistancenetwork.MainActivity;
import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.WalkthroughActivity;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.LogoutEvent;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.SharingUtil;

import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * The Class MoreFragment.
 * 
 * Loads the more page with all the links for that screen.
 * 
 */
public class MoreFragment extends AbstractFragment {

    /** The Constant TAG. */
    private static final String TAG = "More";

    /*
     * (non-Javadoc)
     * 
     * @see com.bravenix.hfresistancenetwork.fragments.AbstractFragment#getTitle()
     */
    @Override
    protected String getTitle() {
        return TAG;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);
        return rootView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so the fragment is subscribed once per
        // created view and receives LogoutEvent only while its view exists.
        EventBus.getDefault().register(this);
        initView(view);
    }

    /**
     * Inits the view.
     * 
     * @param view the view
     */
    private void initView(View view) {

        TextView txtShare = (TextView) view.findViewById(R.id.txtShare);
        txtShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharingUtil.share(getResources().getString(R.string.share_app_text),
                        getResources().getString(R.string.share_app_body_text), getActivity());
            }
        });

        TextView txtPreOrder = (TextView) view.findViewById(R.id.txtPreOrder);
        txtPreOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each link row passes a page key that must exist in the config's more-page map;
                // the rows below differ only in that key.
                showUrlOpenDialog("preOrder");
            }
        });

        TextView txtForum = (TextView) view.findViewById(R.id.txtForum);
        txtForum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showUrlOpenDialog("forum");
            }
        });

        TextView txtVideos = (TextView) view.findViewById(R.id.txtVideos);
        txtVideos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showUrlOpenDialog("video");
            }
        });

        TextView txtPhotos = (TextView) view.findViewById(R.id.txtPhotos);
        txtPhotos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showUrlOpenDialog("photo");
            }
        });

        TextView txtTermsService = (TextView) view.findViewById(R.id.txtTermsService);
        txtTermsService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showUrlOpenDialog("term");

            }
        });

        // The switch is set to the stored value before the listener is attached, so this initial
        // setChecked does not write the setting back.
        final Switch switchNotification = (Switch) view.findViewById(R.id.switchNotification);
        switchNotification.setChecked(HomefrontApi.getInstance(getActivity()).getNotificationsEnabled());
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HomefrontApi.getInstance(getActivity()).setNotifications(isChecked);

            }
        });
        final TextView txtSignOut = (TextView) view.findViewById(R.id.txtSignOut);
        // Login state is checked once, when the view is built; the row's label and action stay as
        // chosen until the view is recreated.
        if (HomefrontApi.getInstance(getActivity()).isLoggedIn()) {
            txtSignOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertUtil.showAlert(getActivity(), getString(R.string.are_you_sure), getString(R.string.alert),
                            getString(R.string.sign_out).toUpperCase(), new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // The loading state shown here is cleared in onEventMainThread
                                    // when the LogoutEvent arrives, whether logout succeeded or
                                    // failed.
                                    HomefrontApi.getInstance(getActivity()).logout();
                                    showLoading();
                                }
                            }, getString(R.string.cancel), new View.OnClickListener() {

                                // Cancel does nothing further here.
                                @Override
                                public void onClick(View view) {

                                }
                            });
                }
            });
        } else {
            txtSignOut.setText(getString(R.string.login));
            txtSignOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AuthenticateActivity.class);
                    // FLAG_LOGIN under FLAG_CHECK is the same pair LoginRegisterFragment reads
                    // from its arguments to start on the Sign In tab.
                    intent.putExtra(MainActivity.FLAG_CHECK, MainActivity.FLAG_LOGIN);
                    startActivity(intent);

                }
            });
        }
    }

    /**
     * Asks the user to confirm leaving the app and opens the configured url for the given page in the browser.
     * 
     * @param key the page key
     */
    private void showUrlOpenDialog(String key) {
        try {
            // The more-page config is a two-level map, from page key and then language code to
            // URL; for example, "forum" plus the current app language yields the forum address for
            // that language.
            Map<String, Map<String, String>> moreMap = HomefrontApi.getInstance(getActivity()).getHomefrontConfig()
                    .getMorePageMap();
            // If either lookup finds nothing, the null leads to an exception that the catch below
            // logs, and no dialog is shown. url is final so the confirm listener can read it.
            final String url = moreMap.get(key).get(
                    HomefrontApi.getInstance(getActivity()).getAppLanguage());
            AlertUtil.showAlert(getActivity(), getString(R.string.you_are_about_to_leave),
                    getString(R.string.open_browser), getString(R.string.open), new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The URL goes to whatever app handles ACTION_VIEW, and only after the
                            // user confirms leaving.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }, getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread because of its method name. On success it opens the
     * walkthrough and finishes the hosting activity, removing it from the back stack. On error it
     * only hides the loading state.
     */
    public void onEventMainThread(LogoutEvent event) {
        if (!event.isError()) {
            Intent intent = new Intent(getActivity(), WalkthroughActivity.class);
            startActivity(intent);
            getActivity().finish();
            hideLoading();
        } else {
            hideLoading();
        }

    }
}
