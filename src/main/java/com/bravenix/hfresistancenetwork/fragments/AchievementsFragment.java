/*
 * Hosts a two-tab TabHost whose tab tags come from string resources. The tabs themselves hold
 * blank placeholder views, and TabChangeListener swaps a child fragment into R.id.realtabcontent
 * for whichever tab is chosen. Child fragments are created once per tag and cached in fragmentMap.
 * The tags must be read in onCreateView before onViewCreated builds the tabs, because initView and
 * the listener compare tab ids against them. Choosing My Achievements while signed out also shows
 * an alert offering sign-in or a return to the available tab.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.AuthenticateActivity;
import com.bravenix.hfresistancenetwork.MainActivity;
import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.util.AlertUtil;

import java.util.HashMap;
import java.util.Map;

public class AchievementsFragment extends AbstractFragment {

	private TabHost mTabHost;

	/**
	 * Cache of child fragments keyed by tab tag, so switching back to a tab reuses the same
	 * instance instead of constructing a new one.
	 */
	Map<String, AbstractFragment> fragmentMap = new HashMap<String, AbstractFragment>();
	private static final String TAG = "Achievements";
	private String TAB_TAG_AVAILABLE;
	private String TAB_TAG_MY_ACHIEVEMENTS;

	@Override
	protected String getTitle() {
		return TAG;
	}

	public AchievementsFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tags are localized strings, so they serve both as tab ids and as the visible tab
		// labels.
		TAB_TAG_AVAILABLE = getResources().getString(R.string.available);
		TAB_TAG_MY_ACHIEVEMENTS = getResources().getString(R.string.my_achievements);
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_achievements, container, false);

		return rootView;
	}

	/**
	 * Relies on initView having run, since mTabHost is assigned only there.
	 */
	public void showMerits() {
		mTabHost.setCurrentTabByTag(TAB_TAG_MY_ACHIEVEMENTS);
		Log.i(TAG, "showMerits");
		setTabTextColor();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initView(view);
	}

	private void initView(View view) {
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		// The listener is registered before tabs are added and selected, so tab changes made in
		// this method already load child fragments.
		mTabHost.setOnTabChangedListener(tabChangeListener);

		mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_AVAILABLE).setIndicator(TAB_TAG_AVAILABLE).setContent(new TabContent(getActivity())));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_MY_ACHIEVEMENTS).setIndicator(TAB_TAG_MY_ACHIEVEMENTS).setContent(new TabContent(getActivity())));

		// The key is the package name plus ".showMyMerits", the same extra LogInFragment puts on
		// its AchievementsActivity intent after a merits sign-in.
		boolean showMerits = getActivity().getIntent().getBooleanExtra(getActivity().getPackageName() + ".showMyMerits", false);
		if (showMerits) {
			mTabHost.setCurrentTabByTag(TAB_TAG_MY_ACHIEVEMENTS);
		} else {
			mTabHost.setCurrentTabByTag(TAB_TAG_AVAILABLE);
		}
		setTabTextColor();

	}

	private void setTabTextColor() {
		mTabHost.getTabWidget().setDividerDrawable(null);
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			// Assumes each tab indicator contains a TextView with the framework title id; the cast
			// and the calls below depend on it.
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColorStateList(R.color.tab_text_color));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.actionbar_text_size));
			tv.setTypeface(FontFactory.get(getActivity()).getHomefrontFont());
			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.inter_tab_selector);
		}
	}

	/**
	 * Returns a blank View for each tab; the visible content is the child fragment placed in
	 * R.id.realtabcontent.
	 */
	public class TabContent implements TabHost.TabContentFactory {
		private Context context;

		public TabContent(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			return v;
		}
	}

	/*
	 * TabHost Activity tab change listener
	 */
	TabChangeListener tabChangeListener = new TabChangeListener();

	// Tab Change Listener
	class TabChangeListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			try {
				Log.i(TAG, "Awards Fragment tab ID: " + tabId);

				FragmentManager fm = getChildFragmentManager();
				Class<? extends AbstractFragment> fragClass = null;
				// Matching ignores case. An id matching neither tag leaves fragClass null, so
				// newInstance below throws and the catch block absorbs it.
				if (tabId.equalsIgnoreCase(TAB_TAG_AVAILABLE)) {
					fragClass = AvailableAchievementsFragment.class;
				} else if (tabId.equalsIgnoreCase(TAB_TAG_MY_ACHIEVEMENTS)) {
					// A signed-out user still gets MyAchievementsFragment below; the alert appears
					// on top of it.
					boolean isLoggedIn = HomefrontApi.getInstance(getActivity()).isLoggedIn();
					if (!isLoggedIn) {
						AlertUtil.showAlert(getActivity(), getString(R.string.sign_in_to_see), getString(R.string.not_signed_in), getString(R.string.sign_in),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), AuthenticateActivity.class);
										intent.putExtra(MainActivity.FLAG_CHECK, MainActivity.FLAG_LOGIN);
										// Marks the sign-in as started from this tab.
										intent.putExtra(getActivity().getPackageName() + ".fromMerits", true);
										startActivity(intent);
									}
								}, getString(R.string.later), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Besides switching the tab, this directly replaces the
										// content with the cached or newly created
										// available-achievements fragment.
										mTabHost.setCurrentTabByTag(TAB_TAG_AVAILABLE);
										FragmentManager fm = getChildFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										AbstractFragment f = fragmentMap.get(TAB_TAG_AVAILABLE);
										if (f == null) {
											f = new AvailableAchievementsFragment();
											fragmentMap.put(TAB_TAG_AVAILABLE, f);
										}
										ft.replace(R.id.realtabcontent, f);
										ft.commit();
									}
								});
					}
					fragClass = MyAchievementsFragment.class;
				}

				FragmentTransaction ft = fm.beginTransaction();

				// replacing content based on Tab selected
				AbstractFragment fragment = fragmentMap.get(tabId);
				if (fragment == null) {
					// newInstance needs each child fragment class to have a public no-argument
					// constructor.
					fragment = fragClass.newInstance();
					fragmentMap.put(tabId, fragment);
				}
				ft.replace(R.id.realtabcontent, fragment);

				Log.i(TAG, "Awards Fragment: " + fragment.toString());
				ft.show(fragment);
				ft.commit();
				// The available fragment acts on this only when its view exists and its loaded
				// list is empty.
				if (fragment instanceof AvailableAchievementsFragment) {

					((AvailableAchievementsFragment) fragment).showEmptyMessage(true);
				}

			} catch (Exception e) {
				// Any failure during the switch is printed and swallowed, leaving the previous
				// content in place.
				e.printStackTrace();
			}
		}
	};
}
