/*
 * Confirmation screen whose two tap targets, the skip button and the profile area, both call
 * gotoNext. gotoNext logs out through HomefrontApi and closes the screen. showLoading and
 * hideLoading bring a loading overlay in with a fade-and-scale animation and hide it again,
 * revealing fragment_root if present. The activity marks itself as HomefrontApplication's current
 * activity from resume to pause.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.font.FontFactory;

public class ChangeEmailConfirmActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_email_confirm);	

		TextView tv_heading =  (TextView) findViewById(R.id.tv_heading);
		tv_heading.setTypeface(FontFactory.get(this).getHomefrontFont());

		Button btn_skip = (Button) findViewById(R.id.btn_skip);
		btn_skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {				
				gotoNext();
			}
		});

		RelativeLayout rl_profile = (RelativeLayout ) findViewById(R.id.rl_profile);
		rl_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoNext();
			}
		});
	}
	
	/**
	 * Both tap targets share this path, so a change to what leaving the screen does only needs to
	 * be made here.
	 */
	private void gotoNext(){
		HomefrontApi.getInstance(this).logout();
		finish();
	}

	RelativeLayout loadingView;

	public void showLoading(){
		if(this!=null){
			loadingView = (RelativeLayout)findViewById(R.id.loading);			
			if(loadingView!=null){
				// The visibility check keeps a second call from restarting the entry animation
				// while the overlay is already showing.
				if(loadingView.getVisibility()!=View.VISIBLE){
					// The overlay starts at 20% alpha and 80% scale, then animates up to full size
					// and full opacity.
					loadingView.setAlpha(.2f);
					loadingView.setScaleX(.8f);
					loadingView.setScaleY(.8f);
					loadingView.setVisibility(View.VISIBLE);
					loadingView.animate().scaleX(1f).scaleY(1f).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
					loadingView.animate().alpha(1).setDuration(1000).start();					
				}				
			}
		}
	}

	public void hideLoading(){
		if(this!=null){
			loadingView = (RelativeLayout)findViewById(R.id.loading);
			if(loadingView!=null){
				// Cancelling first stops an entry animation that may still be running before the
				// overlay is hidden.
				loadingView.animate().cancel();
				loadingView.setVisibility(View.GONE);
			}	

			View fragmentRoot = findViewById(R.id.fragment_root);
			if(fragmentRoot!=null){
				fragmentRoot.setVisibility(View.VISIBLE);				
			}

		}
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
}
