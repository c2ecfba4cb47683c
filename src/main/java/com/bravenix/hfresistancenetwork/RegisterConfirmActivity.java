/*
 * Shows the current user's name in the app font and waits for the user to go on. Both the skip
 * button and the profile area call gotoNext. A verified email goes straight to MainActivity; an
 * unverified one triggers logout, and MainActivity is opened when a LogoutEvent then arrives
 * through EventBus. The activity registers with EventBus in onCreate and unregisters in onDestroy,
 * so it receives the event only between those calls.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.HomefrontUser;
import com.bravenix.hfresistancenetwork.api.event.LogoutEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;

import de.greenrobot.event.EventBus;

public class RegisterConfirmActivity extends Activity {

    RelativeLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_confirm);

        TextView tv_heading = (TextView)findViewById(R.id.tv_heading);
        tv_heading.setTypeface(FontFactory.get(this).getHomefrontFont());

        TextView tv = (TextView) findViewById(R.id.txtCongrats);
        tv.setTypeface(FontFactory.get(this).getHomefrontFont());

        TextView tvName = (TextView) findViewById(R.id.txtName);
        tvName.setTypeface(FontFactory.get(this).getHomefrontFont());

        HomefrontUser user = HomefrontApi.getInstance(this).getUser();
        // With no user, the name view keeps its layout text.
        if (user != null) {
            tvName.setText(user.getFirstname() + " " + user.getLastname());
        }

        Button btn_skip = (Button) findViewById(R.id.btn_skip);
        // ORs the underline flag into the existing paint flags so the others are kept.
        btn_skip.setPaintFlags(btn_skip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNext();
            }
        });

        RelativeLayout rl_profile = (RelativeLayout) findViewById(R.id.rl_profile);
        rl_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNext();
            }
        });

        EventBus.getDefault().register(this);
    }

    private void gotoNext() {
        // Both outcomes end at MainActivity: directly here when verified, otherwise through
        // onEventMainThread once a LogoutEvent arrives after logout.
        // The stored flag, as isEmailVerified() answers it: the refresh that call starts would finish after
        // the logout and make the user current again.
        HomefrontUser user = HomefrontApi.getInstance(this).getUser();
        if (user == null || !user.isEmailVerified()) {
            HomefrontApi.getInstance(this).logout();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void showLoading(){
        if(this != null){
            loadingView = (RelativeLayout) findViewById(R.id.loading);
            // Only animates when not already visible, starting faded and scaled down, then growing
            // to full size and opacity.
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setAlpha(0.2f);
                loadingView.setScaleX(0.8f);
                loadingView.setScaleY(0.8f);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.animate().scaleX(1).scaleY(1).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
                loadingView.animate().alpha(1).setDuration(1000).start();
            }
        }
    }

    public void hideLoading(){
        if(this != null) {
            loadingView = (RelativeLayout) findViewById(R.id.loading);
            if (loadingView != null) {
                // Cancels the running animation before hiding, then shows the content root again
                // if present.
                loadingView.animate().cancel();
                loadingView.setVisibility(View.GONE);
            }

            View fragmentRoot = findViewById(R.id.fragment_root);
            if (fragmentRoot != null) fragmentRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for each LogoutEvent posted while this activity is
     * registered; it opens MainActivity and closes this screen.
     */
    public void onEventMainThread(LogoutEvent event) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this as the current activity while in the foreground; onPause clears it.
        HomefrontApplication.setCurrentActivity(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        HomefrontApplication.setCurrentActivity(null);

    }
}
