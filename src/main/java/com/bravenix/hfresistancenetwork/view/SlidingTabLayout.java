package com.bravenix.hfresistancenetwork.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.font.FontFactory;

/**
 * A horizontal strip of tabs for a {@link ViewPager}: one text tab per page, titled with the
 * adapter's page titles. The strip follows the selected page and a tab click shows its page,
 * unless a custom click listener is set for that tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_VERTICAL_PADDING_DIPS = 12;
    private static final int DIVIDER_WIDTH_DIPS = 1;
    private static final int DIVIDER_PADDING_DIPS = 12;
    private static final int DIVIDER_COLOR = 0x33000000;

    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;

    private int mTextColor = Color.BLACK;
    // color of the tab of the selected page, null while no tab is highlighted
    private Integer mSelectedTextColor = null;

    private final SparseArray<View.OnClickListener> mTabClickListeners = new SparseArray<View.OnClickListener>();

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateTabs();
            scrollToTab(position);
        }
    };

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = mTabStrip.indexOfChild(v);
            View.OnClickListener custom = mTabClickListeners.get(index);
            if (custom != null) {
                // a custom listener takes the place of switching the page
                custom.onClick(v);
            } else if (mViewPager != null) {
                mViewPager.setCurrentItem(index);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
        // stretch the tabs to the full width when they are narrower than the view
        setFillViewport(true);

        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);

        GradientDrawable divider = new GradientDrawable();
        divider.setColor(DIVIDER_COLOR);
        divider.setSize(dpToPx(DIVIDER_WIDTH_DIPS), 0);
        mTabStrip.setDividerDrawable(divider);
        mTabStrip.setDividerPadding(dpToPx(DIVIDER_PADDING_DIPS));
        mTabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager's page selection. Can
     * be called again after pages were added.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        mTabStrip.removeAllViews();

        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mPageChangeListener);

        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = createTabView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(mTabClickListener);
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabs();
    }

    /**
     * Sets the text color of all tabs; this also removes the highlight of the selected tab.
     */
    public void setTabTextColor(int color) {
        mTextColor = color;
        mSelectedTextColor = null;
        updateTabs();
    }

    /**
     * Sets the text color of one tab. The color is kept as the highlight color, which moves to
     * the tab of the selected page whenever the page changes.
     */
    public void setTabTextColor(int index, int color) {
        mSelectedTextColor = color;
        TextView tab = (TextView) mTabStrip.getChildAt(index);
        if (tab != null) {
            tab.setTextColor(color);
        }
    }

    /**
     * Shows or hides the dividers between the tabs.
     */
    public void setShowDivider(boolean show) {
        mTabStrip.setShowDividers(show ? LinearLayout.SHOW_DIVIDER_MIDDLE : LinearLayout.SHOW_DIVIDER_NONE);
    }

    /**
     * Sets a click listener for one tab that is called instead of showing the tab's page; null
     * restores the default.
     */
    public void setTabClickListener(int index, View.OnClickListener listener) {
        if (listener == null) {
            mTabClickListeners.remove(index);
        } else {
            mTabClickListeners.put(index, listener);
        }
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.actionbar_text_size));
        tab.setTypeface(FontFactory.get(context).getHomefrontFont());
        int padding = dpToPx(TAB_PADDING_DIPS);
        int verticalPadding = dpToPx(TAB_VERTICAL_PADDING_DIPS);
        tab.setPadding(padding, verticalPadding, padding, verticalPadding);
        return tab;
    }

    private void updateTabs() {
        int selected = mViewPager == null ? -1 : mViewPager.getCurrentItem();
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            boolean highlight = i == selected && mSelectedTextColor != null;
            tab.setTextColor(highlight ? mSelectedTextColor : mTextColor);
        }
    }

    private void scrollToTab(int index) {
        View tab = mTabStrip.getChildAt(index);
        if (tab != null) {
            // keep the selected tab in the middle of the view when the strip scrolls
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private int dpToPx(int dips) {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }
}
