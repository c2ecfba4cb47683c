/*
 * Hosts a two-tab screen that swaps a sign-in form and a registration form inside a child
 * container. onCreateView reads launch flags from the arguments, then initView builds the TabHost,
 * picks the starting tab and styles the tab labels. Every tab switch runs through
 * tabChangeListener. It creates each form fragment once under its tab tag in the child fragment
 * manager, then hides and shows them so both keep their state. It also passes the launch flags to
 * the sign-in form each time that form is shown.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.MainActivity;
import com.bravenix.hfresistancenetwork.font.FontFactory;

/**
 * The Class LoginRegisterFragment.
 * 
 * fragment that contains tabs. Contains logic to switch between fragments in the tab views.
 * 
 */
public class LoginRegisterFragment extends AbstractFragment {

    /** The tab host. */
    private TabHost mTabHost;

    /** The Constant TAB_TAG_SIGNIN. */
    private final String TAB_TAG_SIGNIN = "Sign In";

    /** The Constant TAB_TAG_REGISTER. */
    private final String TAB_TAG_REGISTER = "Register";

    /*
     * (non-Javadoc)
     * 
     * @see com.bravenix.hfresistancenetwork.fragments.AbstractFragment#getTitle()
     */
    @Override
    protected String getTitle() {
        return null;
    }

    /**
     * Set from the "fromMerits" argument and handed to LogInFragment each time the sign-in tab is
     * shown; stays false when the fragment has no arguments.
     */
    private boolean mFromMeritsLogin = false;

    private boolean mFromNotification = false;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_register, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // These must be read before initView, because adding the first tab can already fire
            // the tab listener, which forwards both flags to the sign-in form.
            mFromMeritsLogin = bundle.getBoolean("fromMerits");
            mFromNotification = bundle.getBoolean("fromNotification");
        }
        initView(rootView);
        return rootView;
    }

    /**
     * Inits the views.
     * 
     * @param root the root
     */
    private void initView(View root) {
        mTabHost = (TabHost) root.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // The listener is attached before any tab is added, so the selection of the first added
        // tab (Sign In) also goes through it and its fragment gets created.
        mTabHost.setOnTabChangedListener(tabChangeListener);

        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_SIGNIN)
                .setIndicator(getResources().getString(R.string.sign_in).toUpperCase())
                .setContent(new TabContent(getActivity())));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_REGISTER)
                .setIndicator(getResources().getString(R.string.register).toUpperCase())
                .setContent(new TabContent(getActivity())));
        // Picks the starting tab from the FLAG_CHECK argument. FLAG_SIGN_UP and any other value
        // open Register, and a missing key reads as 0 and is matched like any other value.
        // FLAG_LOGIN opens Sign In, and with no arguments at all Sign In is selected.
        if (getArguments() != null) {
            int flag = getArguments().getInt(MainActivity.FLAG_CHECK);
            if (flag == MainActivity.FLAG_SIGN_UP) {
                mTabHost.setCurrentTabByTag(TAB_TAG_REGISTER);
            } else if (flag == MainActivity.FLAG_LOGIN) {
                mTabHost.setCurrentTabByTag(TAB_TAG_SIGNIN);
            } else {
                mTabHost.setCurrentTabByTag(TAB_TAG_REGISTER);
            }
        } else {
            mTabHost.setCurrentTabByTag(TAB_TAG_SIGNIN);
        }
        setTabTextColor();
    }

    /**
     * Sets the tab text color.
     */
    private void setTabTextColor() {
        // Restyles each tab indicator through its standard title TextView and removes the
        // dividers; it runs after both tabs exist, so the loop covers both.
        mTabHost.getTabWidget().setDividerDrawable(null);
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColorStateList(R.color.tab_text_color));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.actionbar_text_size));

            tv.setTypeface(FontFactory.get(getActivity()).getHomefrontFont());
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.inter_tab_selector);
        }
    }

    /**
     * The Class TabContent.
     * 
     * This represents the object that will be returned when the tab is selected. It returns an empty placeholder
     * view; the tab's fragment is shown in the separate tab content container.
     * 
     */
    public class TabContent implements TabHost.TabContentFactory {

        private Context context;

        public TabContent(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Each tab gets an empty placeholder view; the visible form lives in the
            // R.id.realtabcontent container that the tab listener fills.
            return new View(context);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
     */
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        // keep the current fragment being displayed. Useful for when a user navigates between tabs
        private AbstractFragment currentFragment;

        @Override
        public void onTabChanged(String tabId) {

            try {
                AbstractFragment fragment;
                FragmentTransaction ft;
                FragmentManager fm;
                fm = LoginRegisterFragment.this.getChildFragmentManager();

                Class<? extends AbstractFragment> fragClass = null;
                // Maps the tab tag to a form class; only the two tab tags are recognised.
                if (tabId.equalsIgnoreCase(TAB_TAG_SIGNIN)) {
                    fragClass = LogInFragment.class;
                } else if (tabId.equalsIgnoreCase(TAB_TAG_REGISTER)) {
                    fragClass = RegisterFragment.class;
                }

                ft = fm.beginTransaction();
                // Form fragments are tagged with their tab id when added below, so a tab visited
                // before finds its existing fragment here instead of getting a new one.
                fragment = (AbstractFragment) fm.findFragmentByTag(tabId);

                // Hiding rather than removing the previous form keeps its view and any entered
                // text for when the user switches back.
                if (currentFragment != null) {
                    // hide the fragment currently shown
                    ft.hide(currentFragment);
                }
                if (fragment == null) {
                    fragment = fragClass.newInstance();
                    ft.add(R.id.realtabcontent, fragment, tabId);
                } else {
                    // fragment already exists, just show it
                    ft.show(fragment);
                }
                // Runs on both create and re-show, so the sign-in form always holds the flags from
                // this fragment's arguments.
                if (fragment instanceof LogInFragment) {
                    ((LogInFragment) fragment).setMeritsFlag(mFromMeritsLogin,mFromNotification);
                }
                // Remembered so the next switch knows which fragment to hide; the commit comes
                // last so the hide, add or show apply as one transaction.
                currentFragment = fragment;
                ft.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };
}
