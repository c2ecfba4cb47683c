/*
 * Lets a user ask for a password-reset email. The button trims the typed address and either warns
 * that it is empty or hands it to HomefrontApi. The result comes back later as a ResetPassEvent on
 * the EventBus. The activity registers on the bus in onCreate and unregisters in onDestroy, so
 * replies are delivered only while it exists.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.ResetPassEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.util.AlertUtil;

import de.greenrobot.event.EventBus;

public class ResetPassActivity extends Activity {

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);

        // Registration happens before the click listener can send a request, so a reply cannot
        // arrive before the activity is listening.
        EventBus.getDefault().register(this);

        TextView tv = (TextView) findViewById(R.id.tv_heading);
        tv.setTypeface(FontFactory.get(this).getHomefrontFont());

        final EditText email = (EditText) findViewById(R.id.email);

        Button btn_reset = (Button)findViewById(R.id.btn_resetpass);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strEmail = email.getText().toString().trim();
                // Input that is only whitespace trims to empty and is stopped here, so no request
                // is sent for it.
                if(strEmail.isEmpty()) {
                    AlertUtil.showAlert(ResetPassActivity.this, getString(R.string.enter_email), getString(R.string.alert));
                } else {
                    HomefrontApi.getInstance(ResetPassActivity.this).sendEmailResetPass(strEmail);
                }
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
        // Clearing this on pause means the application holds this activity as current only while
        // it is in the foreground.
        HomefrontApplication.setCurrentActivity(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The onEventMainThread name makes EventBus deliver this on the main thread, so it can show
     * dialogs directly. On success, the dialog's button closes this screen.
     */
    public void onEventMainThread(ResetPassEvent event) {
        if (event.isError()) {
            AlertUtil.showAlert(ResetPassActivity.this, getString(R.string.email_not_registered), getString(R.string.alert));
        } else {
            final EditText email = (EditText) findViewById(R.id.email);
            String strEmail = email.getText().toString().trim();
            AlertUtil.showAlert(ResetPassActivity.this, getString(R.string.email_sent), getString(R.string.check_your_email), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResetPassActivity.this.finish();
                }
            });
        }
    }
}
