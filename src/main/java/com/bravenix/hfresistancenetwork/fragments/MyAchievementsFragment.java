/*
 * Shows the awards the signed-in user has earned, newest first, once their email is verified.
 * onResume drives the flow. The first resume shows a loading state and fetches, later resumes show
 * the cached list and refetch only when the last query is at least 15 seconds old, and
 * pull-to-refresh always refetches. Results arrive as UserEarnedAwardsUpdateEvent through
 * EventBus; they are copied into awards, sorted by earned date and bound to a new adapter. The
 * EventBus registration lasts from onCreateView to onDestroyView.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.adapters.MyAchievementsAdapter;
import com.bravenix.hfresistancenetwork.api.HFTRAwardLocalization;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.UserEarnedAwardsUpdateEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.view.RecyclerLinearView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Class MyAchievementsFragment.
 * 
 * Loads the awards the user has earned into a list, newest first.
 * 
 */
public class MyAchievementsFragment extends AbstractFragment {

    /** The Constant TAG. */
    private static final String TAG = "My Achievements";

    private SwipeRefreshLayout swipeRefreshLayout;

    /** The earned awards. */
    private List<HFTRAwardLocalization> awards = null;

    /**
     * Static, so the 15-second throttle is shared by every instance and is not reset when the
     * fragment is recreated.
     */
    static long mLastQueryTime = 0;

    /**
     * True from loadAchievements until the first award event arrives; while it is set, onResume
     * does not start a second fetch.
     */
    boolean mIsLoading = false;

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
        View rootView = inflater.inflate(R.layout.fragment_awards, container, false);
        // Any exception thrown while registering is swallowed, so the view is still built.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {

        }
        initView(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Inits the view.
     * 
     * @param view the view
     */
    private void initView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // A pull always refetches, ignoring the 15-second limit.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshItems(true);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Nothing is shown or fetched for a signed-out user.
        if (HomefrontApi.getInstance(getActivity()).isLoggedIn()) {
            if (!HomefrontApi.getInstance(getActivity()).isEmailVerified()) {
                // Starts a background fetch of the user record; the verification check reads it
                // again on the next resume.
                HomefrontApi.getInstance(getActivity()).getUser().fetchIfNeededInBackground();
                TextView txtEmptyMsg = (TextView) getView().findViewById(R.id.txtEmptyMsg);
                txtEmptyMsg.setTypeface(FontFactory.get(getActivity()).getHomefrontFont());
                txtEmptyMsg.setText(getString(R.string.email_not_verified));
                txtEmptyMsg.setVisibility(View.VISIBLE);
            } else {
                // First load for this instance: the query time is stamped before fetching, so a
                // resume within 15 seconds will not refetch.
                if (awards == null) {
                    TextView txtEmptyMsg = (TextView) getView().findViewById(R.id.txtEmptyMsg);
                    txtEmptyMsg.setVisibility(View.INVISIBLE);
                    mLastQueryTime = System.currentTimeMillis();
                    loadAchievements();
                }

                if (awards != null && awards.size() > 0) {
                    showAwards();
                }

                // Trace: the first resume has set mIsLoading, so no extra fetch. A later resume 10
                // s after the last query skips (10000 < 15000), and one 20 s after fetches.
                if (!mIsLoading) {
                    refreshItems(false);
                }
            }

        }
    }

    /**
     * Refresh items. Unless forced, only refetches when the last query is at least 15 seconds old.
     * 
     * @param refreshByButton whether the refresh was triggered by the user
     */
    private void refreshItems(boolean refreshByButton) {
        // mLastQueryTime is stamped before the request, so the limit counts from when a fetch
        // starts, not from when its result arrives.
        if (refreshByButton || (System.currentTimeMillis() - mLastQueryTime >= 15000L)) {
            mLastQueryTime = System.currentTimeMillis();

            HomefrontApi.getInstance(getActivity()).clearLastFetch(HomefrontApi.LAST_FETCH_MY_AWARDS);
            HomefrontApi.getInstance(getActivity()).fetchMyAwards();
        }
    }

    /**
     * Load achievements.
     */
    private void loadAchievements() {
        mIsLoading = true;
        showLoading();
        HomefrontApi.getInstance(getActivity()).clearLastFetch(HomefrontApi.LAST_FETCH_MY_AWARDS);
        HomefrontApi.getInstance(getActivity()).fetchMyAwards();
    }

    /**
     * A null event or list is ignored. The list is copied so sorting does not reorder the event's
     * own list, and both spinners are cleared for first load and pull-to-refresh alike. If the
     * view is gone, the awards are kept and shown by the next onResume.
     */
    public void onEventMainThread(UserEarnedAwardsUpdateEvent event) {
        if (event != null && event.getList() != null) {
            awards = new ArrayList<HFTRAwardLocalization>(event.getList());
            swipeRefreshLayout.setRefreshing(false);
            hideLoading();
            mIsLoading = false;
            if (getView() != null) {
                showAwards();
            } else {
                System.out.println("My Achievements is not in the front of the UI");
            }

        }
    }

    private void showEmptyMsg() {
        TextView txtEmptyMsg = (TextView) getView().findViewById(R.id.txtEmptyMsg);
        txtEmptyMsg.setTypeface(FontFactory.get(getActivity()).getHomefrontFont());
        txtEmptyMsg.setVisibility(View.VISIBLE);
    }

    private void showAwards() {
        if (awards != null && awards.size() != 0) {

            // Orders by earned date descending, compared in whole seconds. If lhs is 5000 ms later
            // than rhs, 5000 / 1000 = 5 is negated to -5, so lhs comes first; dates under a second
            // apart compare equal.
            Collections.sort(awards,new Comparator<HFTRAwardLocalization>() {

                @Override
                public int compare(HFTRAwardLocalization lhs, HFTRAwardLocalization rhs) {

                    return -(int)((lhs.getAwardEarnedDate().getTime() - rhs.getAwardEarnedDate().getTime()) / 1000);


                }
            });
            TextView txtEmptyMsg = (TextView) getView().findViewById(R.id.txtEmptyMsg);
            txtEmptyMsg.setVisibility(View.INVISIBLE);
            RecyclerLinearView recyclerLinearView = (RecyclerLinearView)getView().findViewById(R.id.recyclerView);

            // A fresh adapter is bound on every call, over the same sorted list that awards holds.
            MyAchievementsAdapter myAchievementsAdapter  = new MyAchievementsAdapter(getActivity(), awards);
            recyclerLinearView.setAdapter(myAchievementsAdapter);

        } else {
            // An empty list shows the message with whatever text the view currently holds, which
            // may be the email-not-verified text set earlier.
            showEmptyMsg();
        }
    }


}
