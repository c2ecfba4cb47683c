/*
 * Shows an animated splash while the app config is fetched, then decides where to go. The line
 * views appear one by one and the last one blinks in a loop. Each blink cycle checks the done
 * flag, which the config event sets either at once or after the user dismisses an error alert.
 * Once done is set, testReady asks for geofence consent if none is stored and checks location
 * services when consent is on. Then next opens MainActivity or WalkthroughActivity depending on
 * login state. onResume reruns testReady once the animation has handed off.
 */
package com.bravenix.hfresistancenetwork;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.HomefrontConfigUpdateEvent;
import com.bravenix.hfresistancenetwork.util.AlertUtil;

import de.greenrobot.event.EventBus;

public class SplashActivity extends Activity {
    private ViewGroup lines;
    /**
     * Set by the config event handler and polled by the blink loop at the end of each cycle.
     */
    private boolean done = false;
    private int blinkCount = 0;
    /**
     * Makes sure the hand-off to testReady is scheduled only once, even though onAnimationEnd
     * keeps firing.
     */
    private boolean nextStepTriggered = false;
    /**
     * Lets onResume rerun testReady, but only after the blink loop has handed off.
     */
    private boolean animationEnded = false;
    Dialog mGpsUsageAlertDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        this.lines = (ViewGroup)findViewById(R.id.lines);

        EventBus.getDefault().register(this);

        HomefrontApi.getInstance(this).fetchConfigIfNeeded();

        long totalAnimTime = (long)getResources().getInteger(R.integer.splash_anim_duration);
        long interval = totalAnimTime / lines.getChildCount();

        AnimatorSet set = new AnimatorSet();
        for (int i=0; i<lines.getChildCount()-1; i++) {
            View view = lines.getChildAt(i);
            view.setAlpha(0f);

            // A 1 ms alpha change makes each line pop in rather than fade.
            ObjectAnimator on = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(1);
            set.play(on).after(i*interval);
        }


        final View last = lines.getChildAt(lines.getChildCount()-1);
        last.setAlpha(0f);

        final AnimatorSet blinky = new AnimatorSet();
        final ObjectAnimator on = ObjectAnimator.ofFloat(last, "alpha", 0f, 1f).setDuration(1);
        final ObjectAnimator off = ObjectAnimator.ofFloat(last, "alpha", 1f, 0f).setDuration(1);
        // Within one blink cycle, the last line goes dark after 5 slots and comes back after 10.
        // With 250 ms slots, a cycle ends 2500 ms after it starts.
        blinky.play(off).after(5 * interval);
        blinky.play(on).after(10 * interval);

        set.play(blinky).after(lines.getChildCount() * interval);

        blinky.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restarting blinky here keeps the blink looping. Once the listeners are removed,
                // the next end no longer restarts it, and the loop stops.
                blinkCount++;
                blinky.start();
                if (done && !nextStepTriggered) {
                    nextStepTriggered = true;
                    animationEnded = true;
                    // With fewer than 10 cycles the splash has been short, so it lingers another 2
                    // s before moving on. After 10 or more cycles it proceeds on the next pass of
                    // the message loop.
                    if (blinkCount < 10) {
                        lines.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                blinky.removeAllListeners();
                                testReady();
                            }
                        }, 2000);
                    } else {
                        lines.post(new Runnable() {
                            @Override
                            public void run() {
                                blinky.removeAllListeners();
                                testReady();
                            }
                        });
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        set.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (animationEnded) {
            testReady();
        }
    }

    public void onEventMainThread(HomefrontConfigUpdateEvent event) {
        // An error still counts as done, but only once the user dismisses the alert, so the splash
        // keeps blinking while the alert is shown. The event's own title is used when present.
        if(event.isError()) {
            String s;
            if (event.getErrorTitle() != null) {
                s = event.getErrorTitle();
            } else {
                s = getResources().getString(R.string.error_dialog_title);
            }
            AlertUtil.showAlert(this, event.getErrorMessage(), s,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            done = true;
                        }
                    });
        } else {
            done = true;
        }
    }

    private void testReady() {
        int isUserAllowedToUseGeoFences = HomefrontApi.getInstance(this).getGeofencesEnabledFlag();

        // Check user preference (-1: no choice saved yet, 1: enabled, 0: disabled)
        if (isUserAllowedToUseGeoFences == -1) {

            // Agreeing saves 1, closes the dialog and goes on to the location check. Declining
            // saves 0 and skips the check.
            View.OnClickListener onAgreeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomefrontApi.getInstance(SplashActivity.this).setGeofencesEnabled(1);
                    if (mGpsUsageAlertDlg != null) {
                        mGpsUsageAlertDlg.cancel();
                    }
                    checkGpsEnabled();
                }
            };

            mGpsUsageAlertDlg = AlertUtil.showAlertWithoutTitle(this, getResources().getString(R.string.gps_usage_alert),
                    getString(R.string.allow), onAgreeListener, getString(R.string.not_allow), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomefrontApi.getInstance(SplashActivity.this).setGeofencesEnabled(0);
                    next();
                }
            });

        } else if (isUserAllowedToUseGeoFences == 1) {
            checkGpsEnabled();
        } else {
            next();
        }
    }

    private void checkGpsEnabled() {
        // Check location settings
        if (!HomefrontApi.getInstance(this).isLocationServicesEnabled()) {
            // Settings opens the system location screen without calling next. When the user comes
            // back, onResume runs testReady again and repeats this check. OK continues without
            // location.
            AlertUtil.showAlert(this, getResources().getString(R.string.turn_on_location_settings),
                    getResources().getString(R.string.alert), getString(R.string.settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }, getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            next();
                        }
                    });
        } else {
            next();
        }
    }

    private void next() {
        // Guards against starting the next screen twice if next is reached again after finish has
        // been called.
        if (!isFinishing()) {
            if (HomefrontApi.getInstance(this).isLoggedIn()) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, WalkthroughActivity.class));
            }
            finish();
        }
    }
}
