/*
 * Hosts a LoginRegisterFragment in rl_main, created only on a fresh start because after recreation
 * the fragment manager restores it. Launch intent extras are copied into the fragment's argument
 * bundle: the FLAG_CHECK int (default FLAG_NONE), the package-prefixed fromMerits boolean and the
 * bare fromNotification boolean. Both booleans are stored under unprefixed keys. While resumed,
 * the activity is HomefrontApplication's current activity.
 */
package com.bravenix.hfresistancenetwork;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.fragments.LoginRegisterFragment;

public class AuthenticateActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authenticate);
		TextView tv = (TextView) findViewById(R.id.tv_heading);
		tv.setTypeface(FontFactory.get(this).getHomefrontFont());
		
		// On recreation the fragment manager has already restored the fragment.
		if (savedInstanceState != null) return;
		LoginRegisterFragment loginRegisterFragment = new LoginRegisterFragment();
    	Intent intent = getIntent();
    	if(intent!=null){
    		int flag = intent.getIntExtra(MainActivity.FLAG_CHECK, MainActivity.FLAG_NONE);
        	Bundle args = new Bundle();
        	args.putInt(MainActivity.FLAG_CHECK, flag);
        	boolean fromMerits = intent.getBooleanExtra(getPackageName()+".fromMerits", false);
        	// Unlike fromMerits, this extra is read under a bare key, so callers must put it
        	// without the package prefix.
        	boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
       		args.putBoolean("fromMerits", fromMerits);
       		args.putBoolean("fromNotification", fromNotification);       			
    		loginRegisterFragment.setArguments(args);
    	}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();		
		transaction.add(R.id.rl_main, loginRegisterFragment);
		transaction.show(loginRegisterFragment);
		transaction.commit();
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
