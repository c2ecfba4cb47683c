/*
 * Deletes the user's account in two steps over the default EventBus, which the activity is
 * registered with from onCreate to onDestroy. The delete button requires a trimmed password of at
 * least 5 characters and asks HomefrontApi to check it. On success, the CheckPasswordEvent handler
 * shows a confirmation alert whose Delete choice calls deleteAccount with that password; on error,
 * it shows the event's message. A successful DeleteAccountEvent swaps the ll_deleting panel for
 * ll_deleted. The screen then returns to the walkthrough on a tap or after 15 seconds. The loading
 * overlay is shown while each request is pending.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.HomefrontUser;
import com.bravenix.hfresistancenetwork.api.event.CheckPasswordEvent;
import com.bravenix.hfresistancenetwork.api.event.DeleteAccountEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.util.AlertUtil;

import de.greenrobot.event.EventBus;

public class DeleteAccountActivity extends Activity {
	/**
	 * Set once deletion succeeds. From then on the back button is ignored, so the user leaves only
	 * through backToWalkthrough.
	 */
	private boolean deleted = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_delete_account);
		// Registering here and unregistering in onDestroy means events are delivered for as long
		// as the activity exists, including while it is paused.
		EventBus.getDefault().register(this);
		LinearLayout ll_deleting = (LinearLayout) findViewById(R.id.ll_deleting);
  	 	ll_deleting.setVisibility(View.VISIBLE);
  	 	LinearLayout ll_deleted = (LinearLayout) findViewById(R.id.ll_deleted);
		ll_deleted.setVisibility(View.GONE);
		TextView tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setTypeface(FontFactory.get(this).getHomefrontFont());
		TextView txtName = (TextView) findViewById(R.id.txtName);
		HomefrontUser user = HomefrontApi.getInstance(this).getUser();
		if (user!=null) {
			txtName.setText(String.format(getString(R.string.hi_username), 
					user.getFirstname()+" "+user.getLastname()));
		}
		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setTypeface(FontFactory.get(this).getHomefrontFont());
		btnDelete.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
        		EditText edtPsswd = (EditText) findViewById(R.id.edtPsswd);
        		String password = edtPsswd.getText().toString().trim();        
        		// The length check uses trimmed text: "abcd" (4 characters) is rejected before any
        		// request, while "abcde" is sent.
        		if (password.trim().length() < 5) {
        			AlertUtil.showAlert(DeleteAccountActivity.this,
        					getResources().getString(R.string.please_enter_a_valid_password), "");
        		} else {
        			showLoading();
        			HomefrontApi.getInstance(DeleteAccountActivity.this).checkPassword(password);
        		}
			}
		});
	}

	/**
	 * Returns the activity itself, which the event handlers pass to AlertUtil.
	 */
	public Activity getActivity(){
		return this;
	}
	
	@Override
	public void onBackPressed() {
		if (!deleted) {
			super.onBackPressed();
		}
	}
	
	private void backToWalkthrough() {
		// Both the tap handler and the 15-second timer call this. Once finish() has run,
		// isFinishing is true, so whichever call comes second does nothing.
		if (!isFinishing()) {
			Intent intent = new Intent(this,WalkthroughActivity.class);			
			// NEW_TASK together with CLEAR_TASK starts the walkthrough in a fresh task, clearing
			// this activity and any below it from the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
	
	RelativeLayout loadingView = null;

	public void showLoading(){
		loadingView = (RelativeLayout)findViewById(R.id.loading);			
		if(loadingView!=null){
			if(loadingView.getVisibility()!=View.VISIBLE){
				loadingView.setAlpha(.2f);
				loadingView.setScaleX(.8f);
				loadingView.setScaleY(.8f);
				loadingView.setVisibility(View.VISIBLE);
				loadingView.animate().scaleX(1f).scaleY(1f).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
				loadingView.animate().alpha(1).setDuration(1000).start();					
			}				
		}			
	}

	public void hideLoading(){
		loadingView = (RelativeLayout)findViewById(R.id.loading);
		if(loadingView!=null){
			loadingView.animate().cancel();
			loadingView.setVisibility(View.GONE);
		}	
		View fragmentRoot = findViewById(R.id.fragment_root);
		if(fragmentRoot!=null){
			fragmentRoot.setVisibility(View.VISIBLE);				
		}			
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	public void onEventMainThread(CheckPasswordEvent event){
		hideLoading();
		final EditText edtPsswd = (EditText) findViewById(R.id.edtPsswd);
		// The password is read again from the field when the result arrives rather than carried
		// over from the click.
		final String password = edtPsswd.getText().toString().trim();		
		if (!event.isError()) {
			// The overlay is shown again behind the confirmation dialog. Cancel hides it, and
			// Delete keeps it up while deleteAccount runs.
			showLoading();
			AlertUtil.showAlert(DeleteAccountActivity.this, 
					getString(R.string.delete_account_dialog), 
					getString(R.string.please_confirm), 
					getString(R.string.delete), new View.OnClickListener() {
						
						public void onClick(View v) {
							showLoading();
		        			HomefrontApi.getInstance(DeleteAccountActivity.this).deleteAccount(password);
						}
					}, getString(R.string.cancel), new View.OnClickListener() {
						
						public void onClick(View v) {
							hideLoading();
						}
					});
		} else {			
			AlertUtil.showAlert(getActivity(), event.getErrorMessage(), 
        			getString(R.string.alert));
			hideLoading();
		}
	}
	
	public void onEventMainThread(DeleteAccountEvent event){
		// The overlay is hidden for both outcomes. On error the panels are left unchanged and only
		// the alert is shown.
		hideLoading();
		if (!event.isError()) {
			deleted = true;
			LinearLayout ll_deleting = (LinearLayout) findViewById(R.id.ll_deleting);
	  	 	ll_deleting.setVisibility(View.GONE);
	  	 	LinearLayout ll_deleted = (LinearLayout) findViewById(R.id.ll_deleted);
			ll_deleted.setVisibility(View.VISIBLE);
			findViewById(R.id.content).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backToWalkthrough();
				}
			});
			// Return to the walkthrough automatically if the user does not tap
			ll_deleted.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					backToWalkthrough();
				}
			}, 15000L);
		} else {
			AlertUtil.showAlert(getActivity(), event.getErrorMessage(), 
					getString(R.string.alert));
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
