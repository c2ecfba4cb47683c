/*
 * Wraps RecyclerView as a linear list, vertical unless setDirection switches it, and reports when
 * scrolling reaches the last items. The one- and two-argument constructors install a
 * LinearLayoutManager and the internal scroll listener. That listener keeps an armed flag, so
 * ScrollEndListener fires once per arrival at the end and re-arms only after the item count grows
 * past what is shown.
 */
package com.bravenix.hfresistancenetwork.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * This class is a modified class of specific Recycler View to be LIST of ITEM
 * This provide Handling for Scroll listener vertical(default) or horizontal direction.
 *
 */
public class RecyclerLinearView extends RecyclerView {

    public void setDirection(boolean bHorizontal)
    {
        // The cast requires a LinearLayoutManager, which the one- and two-argument constructors
        // install; with no layout manager set, the next call throws NullPointerException.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

        if(bHorizontal)
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        else
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);


    }


    public RecyclerLinearView(Context context) {
         this(context, null);
    }

    public RecyclerLinearView(Context context, AttributeSet attrs) {
         super(context, attrs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        setLayoutManager((layoutManager));

        this.setOnScrollListener(scrollListener);
    }

    public RecyclerLinearView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
    }

    /**
     * Receives onScrolledEnd; while null, reaching the end is only logged.
     */
    private ScrollEndListener scrollEndListener;


    public void setScrollEndListener(ScrollEndListener listener)
    {
        this.scrollEndListener = listener;

    }
    /**
     * Scroll listener
     */
    OnScrollListener scrollListener = new OnScrollListener() {

        int visibleItemCount, totalItemCount, firstVisibleItem, endItemCount;
        // Starts armed, so the first arrival at the end is reported.
        boolean bLoading = true;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Worked case: with a child count of 9 this gives 10; with first visible 40 and total
            // 50, 50 <= 50 reports the end and disarms. Nothing more fires until the adapter
            // grows, e.g. to 70, when 70 > 50 re-arms it.
            visibleItemCount = recyclerView.getChildCount() + 1;
            totalItemCount = layoutManager.getItemCount();
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();


            if( bLoading ) {
                if ( totalItemCount <= ( visibleItemCount + firstVisibleItem ) ) {
                    bLoading = false;
                    endItemCount = totalItemCount;
                    Log.d("RecyclerView"," reached to end");
                    if(scrollEndListener != null)
                        scrollEndListener.onScrolledEnd();
                }
            }else {
                if ( totalItemCount > endItemCount ) {
                    bLoading = true;
                }
            }
        }
    };

    /**
     * scroll end listener
     */
    public static interface ScrollEndListener
    {
        public void onScrolledEnd();
    }
}
