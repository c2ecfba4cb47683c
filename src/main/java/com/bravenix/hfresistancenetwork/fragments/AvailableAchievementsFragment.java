/*
 * Lists available awards in a RecyclerLinearView. The awards are fetched through HomefrontApi and
 * arrive asynchronously as an AvailAwardsUpdateEvent over EventBus. The first load shows the
 * loading indicator. Later fetches come from swipe or resume, and non-forced ones are throttled to
 * one per 15 seconds by a static timestamp. Each event stores the list, sorts it
 * newest-activation-first and binds it to a new adapter; an empty list shows an all-earned message
 * instead.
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
import com.bravenix.hfresistancenetwork.adapters.AwardsAdapter;
import com.bravenix.hfresistancenetwork.api.HFTRAwardLocalization;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.AvailAwardsUpdateEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.view.RecyclerLinearView;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AvailableAchievementsFragment extends AbstractFragment {

	private static final String TAG = "Available";
	/**
	 * Static, so the 15-second throttle spans fragment instances; starting at 0 lets the first
	 * check pass.
	 */
	static long mLastQueryTime = 0;

	private SwipeRefreshLayout swipeRefreshLayout;
	private List<HFTRAwardLocalization> awards = null;

	@Override
	protected String getTitle() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_awards, container, false);

		// Exceptions from registration, such as registering an already registered instance, are
		// ignored.
		try {
			EventBus.getDefault().register(this);
		} catch (Exception e) {}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from any list already held before deciding whether to fetch.
		showAwards();
		if (awards == null) {
			loadAchievements();
		}
		// Example: with no load running and the last query 10 s ago, refreshItems skips the fetch;
		// at 20 s it fetches.
		if(!mIsLoading || System.currentTimeMillis() - mLastQueryTime > 15000){
			refreshItems(false);
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Changes the message only when a list has arrived and is empty; with a null or non-empty list
	 * nothing happens.
	 */
	public void showEmptyMessage(boolean toShow) {
		if (getView() != null) {
			if (awards != null && awards.isEmpty()) {
				TextView t = (TextView) getView().findViewById(R.id.txtEmptyMsg);
				t.setVisibility(toShow ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered in onDestroy rather than when the view goes, so events can arrive without a
		// view; onEventMainThread checks getView for that.
		EventBus.getDefault().unregister(this);
		// Clearing the list makes the next resume or attach do a full load.
		awards = null;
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
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh passes force, bypassing the 15-second throttle.
				refreshItems(true);
			}
		});
		
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View v) {
				
			}
			
			@Override
			public void onViewAttachedToWindow(View v) {
				if (awards == null) {
		        	// Stamping the time here makes a refreshItems(false) within the next 15 s skip
		        	// a duplicate fetch.
		        	mLastQueryTime = System.currentTimeMillis();
					loadAchievements();
				}
			}
		});
	}

	private void refreshItems(boolean force) {
		if(force || System.currentTimeMillis() - mLastQueryTime >= 15000){
			mLastQueryTime = System.currentTimeMillis();
			HomefrontApi.getInstance(getActivity()).clearLastFetch(HomefrontApi.LAST_FETCH_ALL_AWARDS);
			HomefrontApi.getInstance(getActivity()).fetchAwards();
		}
	}

	/**
	 * Set by loadAchievements and cleared when an award event arrives; onResume uses it to decide
	 * on a refresh.
	 */
	boolean mIsLoading = false;

	private void loadAchievements() {
		mIsLoading = true;
		showLoading();
		HomefrontApi.getInstance(getActivity()).clearLastFetch(HomefrontApi.LAST_FETCH_ALL_AWARDS);
		HomefrontApi.getInstance(getActivity()).fetchAwards();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(AvailAwardsUpdateEvent event) {
		this.awards = event.getList();

		// The spinner is stopped first, so it ends even when the view is gone; the list is kept
		// for the next showAwards.
		swipeRefreshLayout.setRefreshing(false);
		if (getView() == null) {
			mIsLoading = false;
			return;
		}
		hideLoading();
		mIsLoading = false;
		showAwards();
	}

	private void showAwards() {
		if (getView() != null) {
			TextView t = (TextView) getView().findViewById(R.id.txtEmptyMsg);
			if (awards == null) {
				t.setText("");
				t.setVisibility(View.GONE);
			} else {
				RecyclerLinearView recyclerLinearView = (RecyclerLinearView) getView().findViewById(R.id.recyclerView);

				if (awards.isEmpty()) {
					t.setText(R.string.all_awards_earned);
					t.setTypeface(FontFactory.get(getActivity()).getHomefrontFont());
					t.setVisibility(View.VISIBLE);
					recyclerLinearView.setVisibility(View.GONE);
				} else {

					// sort awards by dateActivated, newest first
					Collections.sort(awards, new Comparator<HFTRAwardLocalization>() {
						@Override
						public int compare(HFTRAwardLocalization lhs, HFTRAwardLocalization rhs) {
							// Compares activation times in whole seconds, negated so later dates
							// come first; if lhs is 2000 ms after rhs, the result is -2, placing
							// lhs ahead.
							return -(int) ((lhs.getAward().getDateActivated().getTime() - rhs.getAward().getDateActivated().getTime()) / 1000);
						}

					});

					t.setText("");
					t.setVisibility(View.GONE);
					if (recyclerLinearView.getVisibility() != View.VISIBLE) {
						recyclerLinearView.setVisibility(View.VISIBLE);
					}
					// A new adapter is built on each call instead of updating the existing one.
					AwardsAdapter adapter = new AwardsAdapter(getActivity(), awards);
					recyclerLinearView.setAdapter(adapter);

				}
			}
		}
	}

}
