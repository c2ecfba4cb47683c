/*
 * Presents an introductory pager with a row of page dots and three exits. Sign up and sign in open
 * AuthenticateActivity with a mode flag, skip opens MainActivity with a skip flag, and each exit
 * finishes this activity. The dots are built from the adapter's page count, and the page-change
 * listener moves the selected drawable to the current page. The inner adapter inflates one page
 * layout per drawable in its array.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.font.FontFactory;

public class WalkthroughActivity extends Activity {

    private WalkthroughPagerAdapter adapter;
    /**
     * Holds one dot view per pager page, indexed like the pages so onPageSelected can address them
     * by position.
     */
    private View[] indicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_walkthrough);

        ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new WalkthroughPagerAdapter(this);
        viewpager.setAdapter(adapter);

        Button btn_signup = (Button) findViewById(R.id.btn_signup);
        TextView btn_signin = (TextView) findViewById(R.id.btn_signin);
        String signin = btn_signin.getText().toString();
        // The sign-in label taken from the layout is shown upper-cased.
        signin = signin.toUpperCase();
        btn_signin.setText(signin);
        Button btn_skip = (Button) findViewById(R.id.btn_skip);

        btn_signup.setTypeface(FontFactory.get(this).getHomefrontFont());
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WalkthroughActivity.this, AuthenticateActivity.class);
                // The extra under MainActivity.FLAG_CHECK tells this path apart from sign in and
                // skip. Finishing removes the walkthrough, so Back does not return to it.
                i.putExtra(MainActivity.FLAG_CHECK, MainActivity.FLAG_SIGN_UP);
                startActivity(i);
                finish();
            }
        });
        btn_signin.setTypeface(FontFactory.get(this).getHomefrontFont());
        btn_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WalkthroughActivity.this, AuthenticateActivity.class);
                i.putExtra(MainActivity.FLAG_CHECK, MainActivity.FLAG_LOGIN);
                startActivity(i);
                finish();
            }
        });
        btn_skip.setTypeface(FontFactory.get(this).getHomefrontFont());
        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WalkthroughActivity.this, MainActivity.class);
                i.putExtra(MainActivity.FLAG_CHECK, MainActivity.FLAG_SKIP_NOW);
                startActivity(i);
                finish();
            }
        });

        LinearLayout indicatorDots = (LinearLayout) findViewById(R.id.indicatorDots);
        int dotsCount = adapter.getCount();
        indicators = new View[dotsCount];
        // Sizes are raw pixels: each dot is 20 by 20 with a 20 pixel gap to its right.
        for (int i = 0; i < dotsCount; i++) {
            indicators[i] = new View(this);
            indicators[i].setBackgroundResource(R.drawable.indicator_nor);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.rightMargin = 20;
            indicatorDots.addView(indicators[i], params);
        }
        // Page 0 starts selected. This needs at least one page, and the adapter's single drawable
        // gives exactly one.
        indicators[0].setBackgroundResource(R.drawable.indicator_sel);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset before the new one is marked, so only the current page's dot
                // shows as selected.
                for (int j = 0; j < indicators.length; j++) {
                    indicators[j].setBackgroundResource(R.drawable.indicator_nor);
                }
                indicators[position].setBackgroundResource(R.drawable.indicator_sel);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        HomefrontApplication.setCurrentActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        HomefrontApplication.setCurrentActivity(null);
    }

    private class WalkthroughPagerAdapter extends PagerAdapter {
        /**
         * The page count comes from this array, so adding a drawable adds both a page and a dot.
         */
        private final int[] resources = {R.drawable.universal_background_gfx_img};
        private Context context;
        private LayoutInflater layoutInflater;

        public WalkthroughPagerAdapter(Context context) {
            this.context = context;
            this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return resources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast relies on the inflated page root being a RelativeLayout. The view returned
            // by instantiateItem is the key object the pager passes back here.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = layoutInflater.inflate(R.layout.item_walkthrough_page, container, false);
            ImageView imgPage = (ImageView) itemView.findViewById(R.id.imgPage);
            imgPage.setImageResource(resources[position]);

            // The imgFirst image shows only on the first page.
            if (position != 0) {
                ImageView firstImage = (ImageView) itemView.findViewById(R.id.imgFirst);
                firstImage.setVisibility(View.GONE);
            }

            // The adapter must add the page to the container itself, and destroyItem removes that
            // same view.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }
}
