/*
 * Shows the achievements screen. onCreate styles the heading, wires the info button to a spanned
 * alert, and adds an AchievementsFragment into rl_main unless the fragment manager restored one.
 * On each resume, a non-empty "<package>.msg" intent extra makes the fragment show merits and then
 * shows that message in an alert, after which the extra is removed. When the intent came from a
 * notification, the alert uses MainActivity.mAwardMsg instead, and that static is cleared. The
 * activity is HomefrontApplication's current activity between resume and pause.
 */
package com.bravenix.hfresistancenetwork;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.fragments.AchievementsFragment;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.CommonUtil;

public class AchievementsActivity extends FragmentActivity {
 
	/**
	 * Kept so onResume can call showMerits. It is set to a new fragment on a fresh start, or to
	 * the restored one after recreation.
	 */
	AchievementsFragment achievements = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achievements);
		TextView tv = (TextView) findViewById(R.id.tv_heading);
		tv.setTypeface(FontFactory.get(this).getHomefrontFont());
		ImageView iv = (ImageView) findViewById(R.id.info_bttn);
		iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnClickListener listener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				};
				String msg = getResources().getString(
						R.string.awards_info_link_acct_disabled);
				// The info text always starts with the link-account-disabled string. The awards
				// info is appended after a blank line only when the config reports link-account
				// visibility.
				if(HomefrontApi.getInstance(AchievementsActivity.this)
						.getHomefrontConfig().getLinkAccountVisibity()){
					msg += "\n\n"+getResources().getString(R.string.awards_info);
				}
				// The italic StyleSpan is applied by CommonUtil.createSpannableText, with "##"
				// passed as the marker string.
				Spannable sString = CommonUtil.createSpannableText(msg, "##", 
						new StyleSpan(Typeface.ITALIC));
		    	AlertUtil.showSpannedAlert(AchievementsActivity.this, null, sString, listener);
			}
		});
		// On recreation the fragment manager has already restored the fragment.
		if (savedInstanceState != null) {
			achievements = (AchievementsFragment) getSupportFragmentManager().findFragmentById(R.id.rl_main);
			return;
		}
		achievements = new AchievementsFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();		
		transaction.add(R.id.rl_main, achievements);
	   	transaction.show(achievements);
	   	transaction.commit();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		String msg = getIntent().getStringExtra(getPackageName()+".msg");
		if(msg!=null && !msg.isEmpty())			
			achievements.showMerits();
		showNotification();
		HomefrontApplication.setCurrentActivity(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		HomefrontApplication.setCurrentActivity(null);
	}
	
	void showNotification(){
		String msg = getIntent().getStringExtra(getPackageName()+".msg");
		if(getIntent().getBooleanExtra(getPackageName()+".fromNotification", false)){
			// A notification launch replaces the extra's text with the static award message.
			// Clearing the static afterwards keeps the same message from being picked up again.
			msg = MainActivity.mAwardMsg;
			MainActivity.mAwardMsg = "";
		}
		
		if(msg!=null && !msg.isEmpty()){
			OnClickListener listener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			};
			AlertUtil.showAlert2(this, msg, "", listener);
			// Removing the extra keeps later resumes from calling showMerits again and from
			// repeating the alert.
			getIntent().removeExtra(getPackageName()+".msg");
		}
	}
	

}
