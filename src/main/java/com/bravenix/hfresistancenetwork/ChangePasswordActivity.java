/*
 * Lets the signed-in user change their password. On Save, isValid checks the three trimmed fields
 * in order and alerts on the first failure. Only when all checks pass does the screen show the
 * loading overlay and log in again with the current username and the typed current password. A
 * successful login sets the new password on the returned ParseUser and saves it in the background,
 * finishing the activity on success. A failed login or save hides the overlay and shows an error
 * alert. While resumed, the activity is HomefrontApplication's current activity.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ChangePasswordActivity extends Activity {

	/**
	 * password holds the current-password field. newPass and reenterNewPass hold the new value and
	 * its confirmation.
	 */
	private TextView newPass,reenterNewPass,password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_password);		
		password = (TextView) findViewById(R.id.current_password);
		newPass = (TextView) findViewById(R.id.new_password);
		reenterNewPass = (TextView) findViewById(R.id.reenter_pass);
		Button btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(isValid()){	
					showLoading();
					// Re-authenticate with the current password before changing it
					ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), password.getText().toString().trim(), new LogInCallback() {				
						// The new password is set on the user returned by this login, so it is
						// only saved after the current password has been accepted.
						public void done(final ParseUser parseUser, ParseException exception) {
							if(exception == null){
								parseUser.setPassword(newPass.getText().toString().trim());
								parseUser.saveInBackground(new SaveCallback(){
									public void done(ParseException exception) {
										// The overlay is hidden for both outcomes, so it never
										// stays up once the save returns.
										hideLoading();
										if(exception == null){
											ChangePasswordActivity.this.finish();
										} else {
											exception.printStackTrace();
											// Save failures show a generic backend error. A failed
											// login below is reported as an invalid current
											// password instead.
											AlertUtil.showErrorAlert(ChangePasswordActivity.this, ChangePasswordActivity.this.getResources().getString(R.string.error_backend_transaction));
										}
									};
								});
							} else {
								hideLoading();
								AlertUtil.showErrorAlert(ChangePasswordActivity.this, ChangePasswordActivity.this.getResources().getString(R.string.invalid_current_password));									
							}
						}
					});
				}
			}
		});
	}
	/**
	 * Returns true only when every check passes; each failing branch shows its own alert and
	 * leaves valid false. Example: current "abc", new "abcd" and confirm "abcd" stops at the
	 * length rule, because 4 < 5. All comparisons use trimmed text, so " secret " and "secret"
	 * count as equal.
	 */
	public boolean isValid() {		
		boolean valid = false;
		String current = password.getText().toString().trim();
		String strPsswd = newPass.getText().toString().trim();
		String strConfirmPsswd = reenterNewPass.getText().toString().trim();
		if (current.isEmpty()) {
			AlertUtil.showAlert(this,
					getString(R.string.please_enter_current_password), 
					getString(R.string.alert));			
		}else if (strPsswd.isEmpty()) {
			AlertUtil.showAlert(this, 
					getString(R.string.enter_password),
					getString(R.string.alert));
		}else if (strPsswd.length()<5) {
			AlertUtil.showAlert(this, 
					getString(R.string.at_least_5_password),
					getString(R.string.alert));
		}else if (strConfirmPsswd.isEmpty()) {
			AlertUtil.showAlert(this, 
					getString(R.string.re_enter_password),
					getString(R.string.alert));
		}else if (strPsswd.compareTo(strConfirmPsswd)!=0) {
			AlertUtil.showAlert(this, 
					getString(R.string.password_not_match),
					getString(R.string.alert));
		}else if (strPsswd.trim().equals(current.trim())) {
			// Rejects a new password that equals the current one.
			AlertUtil.showAlert(this, 
					getString(R.string.please_enter_new_password),
					getString(R.string.alert));
		}else if (strPsswd.isEmpty()) {
			AlertUtil.showAlert(this, 
					getString(R.string.enter_password),
					getString(R.string.alert));
		}else{
			valid = true;
		}
		return valid;
	}


	public void showLoading(){
		if(this!=null){
			// The overlay is left alone when already visible. Otherwise it starts at 20% alpha and
			// 80% scale and animates to full.
			View loadingView = (RelativeLayout)findViewById(R.id.loading);;			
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
	}

	public void hideLoading(){
		if(this!=null){
			View loadingView = (RelativeLayout)findViewById(R.id.loading);;
			if(loadingView!=null){
				loadingView.animate().cancel();
				loadingView.setVisibility(View.GONE);
			}	

			// fragment_root is revealed when loading ends. If the layout has no such view, the
			// null check skips this step.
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
