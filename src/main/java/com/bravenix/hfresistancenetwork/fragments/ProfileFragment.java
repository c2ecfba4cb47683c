/*
 * Shows the profile screen by building its child fragments and filling its panel from the current
 * user. On view creation it puts an edit form into rl_profile when logged in, or a login/register
 * form otherwise. On resume it either hides the content behind a not-verified message or fills the
 * panel. The fragment is registered with the default EventBus from onCreateView to onDestroyView,
 * so a UserInfoEvent refills the panel while a view exists. When the config enables account
 * linking, tapping a platform row opens a confirm dialog that sends the browser to a per-language
 * URL built from the user's email.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.EditProfileActivity;
import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.HomefrontUser;
import com.bravenix.hfresistancenetwork.api.event.UserInfoEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.util.AlertUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Acts as the shared click listener for the platform rows, and onClick tells them apart by view
 * id.
 */
public class ProfileFragment extends AbstractFragment implements OnClickListener {
    private static final String TAG = "Profile";

    @Override
    protected String getTitle() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        Button btn_edit_profile = (Button) rootView.findViewById(R.id.btn_editProfile);
        
        // Profile editing opens as a separate activity rather than as a child fragment of this
        // screen.
        btn_edit_profile.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), EditProfileActivity.class);
                startActivity(i);
            }
        });
        // Paired with the unregister in onDestroyView, which keeps one subscription per created
        // view rather than per fragment instance.
        EventBus.getDefault().register(this);
        
        
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
    
    
    /**
     * EventBus calls this on the main thread for each posted UserInfoEvent. The null check matters
     * because populateProfileView dereferences getView() without checking.
     */
    public void onEventMainThread(UserInfoEvent event) {
        if (getView() != null) {
            populateProfileView();
        }
    }
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView has returned the root view, so getView() inside showFragments is
		// non-null here.
		showFragments();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // When logged out nothing changes here, since showFragments has already hidden ll_profile.
        if (HomefrontApi.getInstance(getActivity()).isLoggedIn()) {
            LinearLayout ll_content = (LinearLayout)getView().findViewById(R.id.ll_content);
            // An unverified user gets the content hidden with INVISIBLE, which keeps its layout
            // space, and a background refresh of the user record. The refreshed record is not read
            // here; the panel is filled on a later resume or UserInfoEvent.
            if (!HomefrontApi.getInstance(getActivity()).getUser().isEmailVerified()) {
                ll_content.setVisibility(View.INVISIBLE);
                HomefrontApi.getInstance(getActivity()).getUser().fetchIfNeededInBackground();
                TextView txtEmptyMsg = (TextView)getView().findViewById(R.id.txtEmptyMsg);
                txtEmptyMsg.setTypeface(FontFactory.get(getActivity()).getHomefrontFont());
                txtEmptyMsg.setText(getString(R.string.email_not_verified));
                txtEmptyMsg.setVisibility(View.VISIBLE);
            } else {
                ll_content.setVisibility(View.VISIBLE);
                TextView txtEmptyMsg = (TextView)getView().findViewById(R.id.txtEmptyMsg);
                txtEmptyMsg.setVisibility(View.INVISIBLE);
                populateProfileView();
            }
        }
	}
	
	/**
	 * Swaps the child fragment in rl_profile based on login state at the time of the call.
	 */
	public void showFragments() {
        LinearLayout ll_profile = (LinearLayout)this.getView().findViewById(R.id.ll_profile);
    	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Every existing child fragment is removed in the same transaction that adds the new one,
        // so repeated calls never stack forms in rl_profile. The list can be null when no child
        // fragment was ever added.
        List<Fragment> fragments = getChildFragmentManager().getFragments(); 
        if (fragments != null) {
            for (Fragment fragment : fragments){
                transaction.remove(fragment);
            }
        }
    	
        if (HomefrontApi.getInstance(getActivity()).isLoggedIn()) {
            ll_profile.setVisibility(View.VISIBLE);

    		EditProfileFragment editProfileFragment = new EditProfileFragment();
    		transaction.add(R.id.rl_profile,editProfileFragment);
    		transaction.show(editProfileFragment);
    	} else {
            ll_profile.setVisibility(View.GONE);
    		LoginRegisterFragment loginRegisterFragment = new LoginRegisterFragment();
            // Hands this fragment's own arguments, unchanged, to the login form.
            loginRegisterFragment.setArguments(this.getArguments());
    		transaction.add(R.id.rl_profile,loginRegisterFragment);
    		transaction.show(loginRegisterFragment);
    	}
    	
    	// commit only schedules the transaction, so the child fragment is attached after this
    	// method returns.
    	transaction.commit();
	}

    /**
     * Fills the name, nickname, country, email and birth-date fields and sets up the account-link
     * rows. It does nothing when there is no current user.
     */
    private void populateProfileView() {
        LinearLayout ll_profile = (LinearLayout)getView().findViewById(R.id.ll_profile);
        
        HomefrontUser user = HomefrontApi.getInstance(getActivity()).getUser();

        if (user != null) {
            ((TextView)ll_profile.findViewById(R.id.tv_name)).setText(user.getFirstname() + " " + user.getLastname());
            ((TextView)ll_profile.findViewById(R.id.nickname_text)).setText(user.getNickname());
    
            String[] countryCodeArray = getResources().getStringArray(R.array.country_abbrs);
            String[] countryNameArray = getResources().getStringArray(R.array.country_arrays);
    
            String countryName = "";
    
            // The code and name arrays are read as parallel, so a match at index 3 in
            // country_abbrs shows entry 3 of country_arrays. If no code matches, including a null
            // country, countryName stays empty and the field shows blank.
            for (int i = 0; i < countryCodeArray.length; i++) {
                if (countryCodeArray[i].equals(user.getCountry())) {
                    countryName = countryNameArray[i];
                    break;
                }
            }
    
            ((TextView)ll_profile.findViewById(R.id.tv_country)).setText(countryName);
            ((TextView)ll_profile.findViewById(R.id.tv_email)).setText(user.getEmail());
            ((TextView)ll_profile.findViewById(R.id.tv_dateofbirth)).setText(user.getDobAsString());
            
            // The account-link section is shown and wired only when the remote config flag is on.
            // Otherwise the else branch hides the same set of views.
            if (HomefrontApi.getInstance(getActivity()).getHomefrontConfig().getLinkAccountVisibity()) {
	            TextView tv = (TextView)ll_profile.findViewById(R.id.link_xbox);
	            updateLinkText(user.getPlatformxboxaccountid(), tv);
	            
	            View v = ll_profile.findViewById(R.id.linkview0);
	            // linkview0 serves as the marker for the whole section: if it is already visible,
	            // the other link views are left as they are.
	            if (v.getVisibility() != View.VISIBLE) {
		            v.setVisibility(View.VISIBLE);
		            
		            ll_profile.findViewById(R.id.link_info).setVisibility(View.VISIBLE);
		            ll_profile.findViewById(R.id.linkview1).setVisibility(View.VISIBLE);
		            ll_profile.findViewById(R.id.linkview2).setVisibility(View.VISIBLE);
		            ll_profile.findViewById(R.id.linkview3).setVisibility(View.VISIBLE);
		            ll_profile.findViewById(R.id.link1).setVisibility(View.VISIBLE);
		            ll_profile.findViewById(R.id.link2).setVisibility(View.VISIBLE);
		            ll_profile.findViewById(R.id.link3).setVisibility(View.VISIBLE);
	            }
	            
	            tv.setClickable(true);
	            tv.setOnClickListener(this);
	            
	            tv = (TextView)ll_profile.findViewById(R.id.link_psn);
	            updateLinkText(user.getPlatformpsnaccountid(), tv);
	            
	            tv = (TextView)ll_profile.findViewById(R.id.link_steam);
	            updateLinkText(user.getPlatformstreamaccountid(), tv);
	            
	            // Taps are handled on the wrapper rows, whose ids are the ones onClick responds
	            // to.
	            v = ll_profile.findViewById(R.id.link_xbox_wrapper);
	            v.setClickable(true);
	            v.setOnClickListener(this);
	            
	            v = ll_profile.findViewById(R.id.link_psn_wrapper);
	            v.setClickable(true);
	            v.setOnClickListener(this);
	            
	            v = ll_profile.findViewById(R.id.link_steam_wrapper);
	            v.setClickable(true);
	            v.setOnClickListener(this);
            }
            else {
            	{
		            // Hides exactly the views that the branch above reveals, so toggling the flag
		            // between refreshes stays consistent.
		            ll_profile.findViewById(R.id.linkview0).setVisibility(View.GONE);
		            
		            ll_profile.findViewById(R.id.link_info).setVisibility(View.GONE);
		            ll_profile.findViewById(R.id.linkview1).setVisibility(View.GONE);
		            ll_profile.findViewById(R.id.linkview2).setVisibility(View.GONE);
		            ll_profile.findViewById(R.id.linkview3).setVisibility(View.GONE);
		            ll_profile.findViewById(R.id.link1).setVisibility(View.GONE);
		            ll_profile.findViewById(R.id.link2).setVisibility(View.GONE);
		            ll_profile.findViewById(R.id.link3).setVisibility(View.GONE);
	            }
            }
        }
    }

	/**
	 * A non-null, non-empty id counts as linked and is shown in dark grey. A null or empty id
	 * counts as not linked and is shown in white.
	 */
	void updateLinkText(String acctId, TextView tv) {
	    if (acctId != null && !acctId.isEmpty()) {
	        tv.setText(R.string.linked);
	        tv.setTextColor(getResources().getColor(R.color.bg_grey_dark));
	    } else {
	        tv.setText(R.string.not_linked);
	        tv.setTextColor(Color.WHITE);
	    }
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The config flag is checked again at click time, because listeners attached earlier stay
		// in place even if the flag is now off.
		if ((id == R.id.link_steam_wrapper ||
				id == R.id.link_psn_wrapper ||
				id == R.id.link_xbox_wrapper) && HomefrontApi.getInstance(getActivity()).getHomefrontConfig().getLinkAccountVisibity()) {
            HomefrontUser user = HomefrontApi.getInstance(getActivity()).getUser();
            String acctId = "";
            if (id == R.id.link_steam_wrapper)
            	acctId = user.getPlatformstreamaccountid();
            else if (id == R.id.link_psn_wrapper)
            	acctId = user.getPlatformpsnaccountid();
            else if (id == R.id.link_xbox_wrapper)
            	acctId = user.getPlatformxboxaccountid();

            // Passes true when the tapped platform has no account id yet.
            showUrlOpenDialog(acctId == null || acctId.isEmpty());
		}
	}

    private void showUrlOpenDialog(boolean toLinkAccount) {
        try {
            String url;

            String[] tmp = HomefrontApi.getInstance(getActivity()).getUser().getEmail().split("@");
            if (tmp.length == 2) {
                url = HomefrontApi.getInstance(getActivity()).getHomefrontConfig().getLanguageToAccountLinkUrlMap().get(HomefrontApi.getInstance(getActivity()).getAppLanguage()) + "?username=" + Uri.encode(tmp[0]) + "&domain=" + Uri.encode(tmp[1]);
            } else {
                url = HomefrontApi.getInstance(getActivity()).getHomefrontConfig().getLanguageToAccountLinkUrlMap().get(HomefrontApi.getInstance(getActivity()).getAppLanguage())
                        + HomefrontApi.getInstance(getActivity()).getHomefrontConfig().getNewsFeedStoryPostfix();
            }

            // Copied to a final local so the anonymous confirm listener can capture it.
            final String s = url;
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.you_are_about_to_leave),
                    getString(R.string.open_browser),
                    getString(R.string.open),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the URL to whatever activity handles ACTION_VIEW, normally a
                            // browser, leaving the app.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(s));
                            startActivity(intent);
                        }
                    }, getString(R.string.cancel), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                    });
        } catch (Exception e) {
            // Any failure while building the URL or showing the dialog, such as a null user or
            // email, is only logged, and no dialog appears.
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
