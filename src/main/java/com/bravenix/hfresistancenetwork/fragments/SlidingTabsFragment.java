/*
 * Hosts a ViewPager with a SlidingTabLayout strip whose pages come from tabs registered as title
 * and fragment-class pairs. addTab appends to two parallel lists. The inner TabPagerAdapter reads
 * those lists to name each tab and to build each page by reflection, giving every page the same
 * arguments Bundle. showFragment and setTabClickListener can run before onViewCreated; their
 * effects are held in nSelTab and mapClickListener and applied once the pager and tab strip exist.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlidingTabsFragment extends Fragment {

    static final String LOG_TAG = "SlidingTabsFragment";

    private ViewPager mViewPager;
    private TabPagerAdapter adapter = null;
    /**
     * Parallel to lstClassFragments: index i holds the title of the tab whose page is built from
     * class i.
     */
    private List<String> lstTitles = new ArrayList<String>();
    private List<Class<? extends AbstractFragment>> lstClassFragments = new ArrayList<Class<? extends AbstractFragment>>();
    private Bundle args;
    /**
     * Tab opened and highlighted by onViewCreated; showFragment writes it only while the pager
     * does not yet exist.
     */
    private int nSelTab = 0;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Holds tab click listeners by index until the tab layout exists; a later call for the same
     * index replaces the earlier listener.
     */
    private Map<Integer, View.OnClickListener> mapClickListener = new HashMap<Integer, View.OnClickListener>();

    public void addTab(int strTitleId, Class<? extends AbstractFragment> fragmentClass) {
        addTab(getResources().getString(strTitleId), fragmentClass);
    }

    public void addTab(String strTitle, Class<? extends AbstractFragment> fragmentClass) {

        lstTitles.add(strTitle);
        lstClassFragments.add(fragmentClass);

        // Before onViewCreated the adapter is null and the lists are simply read later. Afterwards
        // the adapter, page limit and tab strip are refreshed so the new tab shows up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Keeping as many offscreen pages as there are tabs retains every page once it has
            // been created.
            mViewPager.setOffscreenPageLimit(lstClassFragments.size());
            mSlidingTabLayout.setViewPager(mViewPager);
        }
    }

    /**
     * Inflates the {@link View} which will be displayed by this {@link Fragment}, from the app's
     * resources.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        args = getArguments();

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_slidingtab, container, false);
    }

    /**
     * This is called after the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has finished.
     * Here we can pick out the {@link View}s we want to configure from the HLV, and set their
     * values appropriately.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        adapter = new TabPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(nSelTab);

        if (lstClassFragments.size() != 0) {
            mViewPager.setOffscreenPageLimit(lstClassFragments.size());
        }

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setTabTextColor(getResources().getColor(R.color.black));
        mSlidingTabLayout.setBackgroundColor(Color.WHITE);
        mSlidingTabLayout.setShowDivider(false);

        mSlidingTabLayout.setViewPager(mViewPager);

        // Apply the listeners that were set before the tab layout existed
        if (mapClickListener != null) {
            for(Map.Entry<Integer, View.OnClickListener> entry : mapClickListener.entrySet())
                mSlidingTabLayout.setTabClickListener(entry.getKey(), entry.getValue());
        }

        // Only the starting tab gets the menu text color; the other tabs keep the black set above.
        mSlidingTabLayout.setTabTextColor(nSelTab, getResources().getColor(R.color.main_menu_text_color));
    }

    /**
     * Needs mSlidingTabLayout, which is only assigned in onViewCreated.
     */
    void setTabTextColor(int color) {
        mSlidingTabLayout.setTabTextColor(color);
    }

    public void showFragment(Class<? extends AbstractFragment> fragmentClass) {

        // Selects the first tab registered with this class, without animation; if none matches,
        // nothing changes.
        for (int i=0; i < lstClassFragments.size(); i++) {
            Class<? extends Fragment> c = lstClassFragments.get(i);

            if (c.equals(fragmentClass)) {
                if (mViewPager != null)
                    mViewPager.setCurrentItem(i, false);
                else
                    nSelTab = i;
                break;
            }
        }
    }

    /**
     * The {@link FragmentPagerAdapter} that creates one page per added tab, instantiating the
     * registered fragment class for that position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return the title of the item at {@code position}, as shown in the {@link SlidingTabLayout}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return lstTitles.get(position);
        }

        @Override
        public Fragment getItem(int pos) {

            AbstractFragment ret = null;

            try {
                // newInstance needs an accessible no-argument constructor; on any failure the
                // stack trace is printed and null is returned.
                ret = lstClassFragments.get(pos).newInstance();
                if (args != null) {
                    // Every page receives the same Bundle taken from this fragment's own
                    // arguments.
                    ret.setArguments(args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public int getCount() {
            return lstTitles == null ? 0 : lstTitles.size();
        }
    }

    public void setTabClickListener(int index, View.OnClickListener listener) {

        if (mSlidingTabLayout != null)
            mSlidingTabLayout.setTabClickListener(index, listener);
        else
            mapClickListener.put(index, listener);
    }
}
