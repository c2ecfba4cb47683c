/*
 * Shows the news feed as a list of articles that open in NewsDetailActivity when tapped. A feed
 * request is made when the view is created and on each pull-to-refresh. The result arrives as
 * NewsFeedUpdateEvent through EventBus, subscribed from onCreateView to onDestroyView. Each result
 * replaces the adapter, or shows an error alert if the event reports an error.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravenix.hfresistancenetwork.NewsDetailActivity;
import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.adapters.ArticleAdapter;
import com.bravenix.hfresistancenetwork.api.Article;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.NewsFeedUpdateEvent;
import com.bravenix.hfresistancenetwork.util.AlertUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NewsFragment extends AbstractFragment {

	View rootView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private DisplayMetrics metrics;
	
	private RecyclerView rv_articles;
	/** The Constant TAG. */
	private static final String TAG = "News";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_news, container, false);
		
        metrics = getActivity().getResources().getDisplayMetrics();
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refreshItems();
			}
		});

		rv_articles = (RecyclerView) rootView.findViewById(R.id.rv_articles);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        rv_articles.setLayoutManager(llm);
        rv_articles.setHasFixedSize(true);

		// Registered here and unregistered in onDestroyView, so events reach this fragment only
		// while rootView exists.
		EventBus.getDefault().register(this);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The loading state started here is cleared by onEventMainThread for both success and
		// error.
		showLoading();
		refreshItems();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bravenix.hfresistancenetwork.fragments.AbstractFragment#getTitle()
	 */
	@Override
	protected String getTitle() {
		return TAG;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

	/**
	 * Refresh items.
	 */
	private void refreshItems() {

		// The stored last fetch for news is cleared before every request, the first one included.
		HomefrontApi.getInstance(getActivity()).clearLastFetch(
				HomefrontApi.LAST_FETCH_NEWS);

		HomefrontApi.getInstance(getActivity()).fetchNewsfeed();
	}

	public void onEventMainThread(NewsFeedUpdateEvent event) {
        // Both refresh indicators are cleared before the result is checked, so an error still
        // stops them.
        ViewGroup group = (ViewGroup) rootView.findViewById(R.id.rss_layout);
        hideLoading();
        swipeRefreshLayout.setRefreshing(false);
        if (!event.isError()) {

            final List<Article> articleList = event.getArticles();
            ArticleAdapter adapter = new ArticleAdapter(getActivity(), articleList);
            rv_articles.setAdapter(adapter);
            // Taps read from the list captured with this adapter, so a position always refers to
            // the list the adapter was built from.
            adapter.SetOnItemClickListener(new ArticleAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent newsIntent = new Intent(getActivity(), NewsDetailActivity.class);
                    newsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newsIntent.putExtra("title", articleList.get(position).getTitle());
                    // Concatenating with an empty string turns the source into its string form,
                    // giving "null" when there is none.
                    newsIntent.putExtra("url", ""+articleList.get(position).getSource());

                    startActivity(newsIntent);
                }
            });
        } else {
            // Falls back to the generic error title when the event carries none.
            String errorTitle = event.getErrorTitle() != null ? event
                    .getErrorTitle() : getResources().getString(
                    R.string.error_dialog_title);
            AlertUtil.showAlert(getActivity(), event.getErrorMessage(),
                    errorTitle);
        }
	}


}
