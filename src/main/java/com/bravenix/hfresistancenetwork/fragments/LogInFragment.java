/*
 * Sign-in screen that checks the email format and password length locally, shows a loading popup
 * and calls HomefrontApi.login. The result comes back as a LoginEvent on the main thread through
 * EventBus. On success it opens either AchievementsActivity on the My Achievements tab or
 * MainActivity, depending on flags set with setMeritsFlag, and finishes the host activity. On
 * error it shows an alert.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.AchievementsActivity;
import com.bravenix.hfresistancenetwork.MainActivity;
import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.ResetPassActivity;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.LoginEvent;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.LoadingUtil;

import de.greenrobot.event.EventBus;

public class LogInFragment extends AbstractFragment {
	private static final String TAG = "Login";
	Button btn_signin;
	EditText email;
	EditText password;
	boolean mFromMeritsLogin = false;
	boolean mFromNotification = false;

	@Override
	protected String getTitle() {
		return TAG;
	}

	/**
	 * Must be called before sign-in completes, since onEventMainThread reads both flags when
	 * choosing the next screen.
	 */
	public void setMeritsFlag(boolean isFromMeritsLogin, boolean fromNotification) {
		this.mFromMeritsLogin = isFromMeritsLogin;
		this.mFromNotification = fromNotification;
	}

	private PopupWindow loadingWindow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_signin, container, false);
		email = (EditText) rootView.findViewById(R.id.email);
		password = (EditText) rootView.findViewById(R.id.password);

		// Paired with the unregister call in onDestroy.
		EventBus.getDefault().register(this);

		btn_signin = (Button) rootView.findViewById(R.id.btn_signin);
		btn_signin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isValid()) {

					// The popup reference is kept so the LoginEvent handler can dismiss it.
					loadingWindow = LoadingUtil.createLoadingPopup(getActivity());

					System.out.println("EMAIL:    " + email.getText().toString());

					// Both values are trimmed, matching what isValid checked.
					HomefrontApi.getInstance(getActivity()).login(email.getText().toString().trim(), password.getText().toString().trim());
				}
			}
		});
		
		
		TextView txtPassword = (TextView) rootView.findViewById(R.id.txtPassword);
		txtPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),ResetPassActivity.class);
				startActivity(intent);
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(LoginEvent event) {
		// Dismissed on success and on error alike.
		LoadingUtil.dismissLoadingPopup(loadingWindow);
		if (!event.isError()) {
			Intent intent;
			if (mFromMeritsLogin) {
				intent = new Intent(getActivity(), AchievementsActivity.class);
				// AchievementsFragment reads this extra to open on the My Achievements tab.
				intent.putExtra(getActivity().getPackageName() + ".showMyMerits", true);
				intent.putExtra(getActivity().getPackageName() + ".fromNotification", mFromNotification);
			} else {
				intent = new Intent(getActivity(), MainActivity.class);
			}
			startActivity(intent);
			// Finishing removes the sign-in screen, so going back does not return to it.
			this.getActivity().finish();
		} else {
			// Falls back to a generic title when the event carries none.
			String s = event.getErrorTitle() != null ? event.getErrorTitle() : getResources().getString(R.string.error_dialog_title);
			AlertUtil.showAlert(getActivity(), event.getErrorMessage(), s);
		}
	}

	/**
	 * Shows the same alert for either failure, and checks the email first, so a bad email hides a
	 * short password. The trimmed password needs at least 5 characters; " abcd " trims to 4 and
	 * fails.
	 */
	public boolean isValid() {
		boolean valid = false;
		String strEmail = email.getText().toString().trim();
		if (!isEmailValid(strEmail)) {
			AlertUtil.showAlert(getActivity(), getString(R.string.invalid_credentials), getString(R.string.alert));
		} else {
			String strPsswd = password.getText().toString().trim();
			if (strPsswd.length() < 5) {
				AlertUtil.showAlert(getActivity(), getString(R.string.invalid_credentials), getString(R.string.alert));
			} else {
				valid = true;
			}

		}
		return valid;
	}

	public boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
