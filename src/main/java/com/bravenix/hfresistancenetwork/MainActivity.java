/*
 * Hosts the main screen: a sliding-tab fragment with News, Achievements, Profile and More pages,
 * built on first creation from parallel title and fragment-class arrays. It also handles
 * notifications carried by the launching intent. The intent's action has the form
 * notifier_action_<id>, and its extras are keyed by the package name plus that id. On each resume,
 * an award message goes to the achievements screen when logged in; otherwise it is stashed in a
 * static field, the user is sent to sign in, and the stashed text is shown on a later resume. Each
 * handled notification is stripped from the intent so it shows only once.
 */
package com.bravenix.hfresistancenetwork;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.fragments.AchievementsFragment;
import com.bravenix.hfresistancenetwork.fragments.MoreFragment;
import com.bravenix.hfresistancenetwork.fragments.NewsFragment;
import com.bravenix.hfresistancenetwork.fragments.ProfileFragment;
import com.bravenix.hfresistancenetwork.fragments.SlidingTabsFragment;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.SharingUtil;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

/**
 * There are four fragments in MainActivity.
 * 1. News
 * 2. Achievements
 * 3. Profile
 * 4. More
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private SlidingTabsFragment slidingFragment;
    /**
     * Order must match the titles built in onCreate: index i pairs title i with class i, and the
     * tab listeners at indices 1 and 2 rely on Achievements and Profile sitting at those
     * positions.
     */
    private final Class[] arrFragments = {NewsFragment.class, AchievementsFragment.class, ProfileFragment.class, MoreFragment.class};
    /**
     * Values carried in the "check" extra to tell how the user reached this screen; FLAG_NONE is
     * the default read when the extra is absent.
     */
    public static final int FLAG_SIGN_UP = 0;
    public static final int FLAG_LOGIN = 1;
    public static final int FLAG_SKIP_NOW = 2;
    public static final int FLAG_NONE = -1;
    public static final String FLAG_CHECK = "check";
    /**
     * Display language captured in onCreate and compared in onConfigurationChanged to decide
     * whether to restart.
     */
    String mCurrentLocale = "";
    /**
     * Static so an award message taken from the intent survives while the user is away signing in;
     * an empty string means nothing is pending.
     */
    static String mAwardMsg = "";
    /**
     * Set while a notification dialog is open so showNotification does not stack a second one; the
     * dialog's click listener clears it.
     */
    boolean mIsNotificationShowing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        HomefrontApi.getInstance(this).makeLocaleCorrect();

        initPushNotification();

        Intent intent = getIntent();

        mCurrentLocale = getResources().getConfiguration().locale.getDisplayLanguage();
        // Tabs are built only on first creation; on recreation the fragment manager restores the
        // already attached fragment from saved state.
        if (savedInstanceState == null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // initialize the SlidingTabsFragment and attach to activity
            slidingFragment = new SlidingTabsFragment();

            if(intent != null){
                // The incoming flag is forwarded to the tab fragment as an argument under the same
                // key.
                int flag = intent.getIntExtra(FLAG_CHECK,FLAG_NONE);
                Bundle args = new Bundle();
                args.putInt(FLAG_CHECK,flag);
                slidingFragment.setArguments(args);
            }

            String[] arrTabTitles = {getResources().getString(R.string.news),getResources().getString(R.string.achievements) ,getResources().getString(R.string.my_profile), getResources().getString(R.string.more)};
            for(int i=0; i< arrTabTitles.length; i++){
                slidingFragment.addTab(arrTabTitles[i], arrFragments[i]);
            }

            int flag = intent.getIntExtra(FLAG_CHECK,FLAG_NONE);

            // Arriving after sign up or login selects the Profile tab.
            if(flag == FLAG_SIGN_UP || flag == FLAG_LOGIN) {
                showFragment(ProfileFragment.class);
            }

            // set the SlidingTabsFragment as the content view
            transaction.replace(R.id.content_fragment, slidingFragment);
            transaction.commit();


            // Clicking the Achievements tab (index 1) opens AchievementsActivity.
            slidingFragment.setTabClickListener(1, new View.OnClickListener() {

                @Override
                public void onClick(android.view.View v) {
                    Intent intent = new Intent(MainActivity.this, AchievementsActivity.class);
                    startActivity(intent);
                }
            });

            // The login check runs once here, so if the user was logged out at creation, the
            // Profile tab keeps opening AuthenticateActivity for the life of this activity
            // instance.
            if (!HomefrontApi.getInstance(this).isLoggedIn()) {

                slidingFragment.setTabClickListener(2, new View.OnClickListener() {

                    @Override
                    public void onClick(android.view.View v) {
                        Intent intent = new Intent(MainActivity.this, AuthenticateActivity.class);
                        if (intent != null) {
                            int flag = getIntent().getIntExtra(FLAG_CHECK, FLAG_NONE);
                            intent.putExtra(FLAG_CHECK,flag);
                        }

                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change of display language triggers a restart; for example, English to German
        // finishes this activity and relaunches it with its own intent, without animation, so the
        // tab titles are rebuilt from the new resources.
        if(!newConfig.locale.getDisplayLanguage().equals(mCurrentLocale)) {
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Log.i(TAG,"restart app due to language change");
            finish();
            startActivity(intent);
        }
    }

    void initPushNotification(){
        // Subscribes this installation to the "global" push channel and saves it in the
        // background; the callback only logs the installation id, whether or not the save failed.
        ParsePush.subscribeInBackground("global");
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Log.w(TAG,"Installation ID: " + ParseInstallation.getCurrentInstallation().getInstallationId());
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registers this as the current foreground activity; onPause clears it.
        HomefrontApplication.setCurrentActivity(this);

        // Three cases in order: a fresh award notification, a stashed award message from an
        // earlier sign-in detour, or any plain notification in the intent.
        if(hasAwardNotification()){
            if(HomefrontApi.getInstance(this).isLoggedIn()){
                startAchievemnetsActAndShowNotification();
            }else{
                Intent intent = new Intent(this, AuthenticateActivity.class);
                intent.putExtra(getPackageName()+".fromMerits", true);
                intent.putExtra("fromNotification", true);
                intent.putExtra(FLAG_CHECK, FLAG_LOGIN);

                // For action notifier_action_7, split("_") gives notifier, action, 7, so index 2
                // is the id 7 used to build the extra keys.
                String id = getIntent().getAction().split("_")[2];
                mAwardMsg = getIntent().getStringExtra(getPackageName() + ".msg." +id);
                // Clearing the action and extras makes hasAwardNotification false on the next
                // resume, so returning from sign-in falls through to the stashed message instead
                // of repeating this redirect.
                getIntent().setAction("");
                getIntent().removeExtra(getPackageName() + ".msg." +id);
                getIntent().removeExtra(getPackageName() + ".award_flag." +id);

                startActivity(intent);
            }

        }else{
            // Shows and clears the message stashed before the sign-in detour.
            if(mAwardMsg != null && !mAwardMsg.isEmpty()){
                showNotConsumedAwardMsg();
            }else{
                showNotification(false, false);
            }
        }
        HomefrontApi.getInstance(this).fetchUser();
    }

    void showNotConsumedAwardMsg(){
        View.OnClickListener listener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mIsNotificationShowing = false;
            }

        };

        // The message is cleared right after the dialog is raised, so it shows only once.
        AlertUtil.showAlert2(this, mAwardMsg, "", listener);
        mAwardMsg = "";
    }

    /**
     * Here assumes that user has already login.
     */
    void startAchievemnetsActAndShowNotification(){
        // Passes the message on under the key package + ".msg" without the id suffix, and strips
        // the action and the id-specific extras so the notification is not handled again.
        Intent intent = new Intent(this, AchievementsActivity.class);

        String id = getIntent().getAction().split("_")[2];
        String msg = getIntent().getStringExtra(getPackageName() + ".msg." +id);
        intent.putExtra(getPackageName() + ".msg", msg);
        getIntent().setAction("");
        getIntent().removeExtra(getPackageName() + ".msg." +id);
        getIntent().removeExtra(getPackageName() + ".award_flag." +id);
        startActivity(intent);
    }

    /**
     * True only when the action starts with notifier_action and the matching award_flag extra is
     * true; any other or absent action yields false.
     */
    boolean hasAwardNotification(){
        boolean hasAward = false;
        String action = getIntent().getAction();

        if(action != null && action.startsWith("notifier_action")){
            String id = action.split("_")[2];
            hasAward = getIntent().getBooleanExtra(getPackageName() + ".award_flag." +id, false);
        }
        return hasAward;
    }

    /**
     * Show notification if the flag matches.
     * If the force show flag is on, it overwrite the flag.
     * @param forAward
     * @param forceShow
     */
    void showNotification(boolean forAward, boolean forceShow){

        // Shows the message when forceShow is set or when the intent's award flag equals forAward;
        // for example, forAward false with an award message shows nothing and leaves the intent
        // untouched for a later call.
        String action = getIntent().getAction();

        if(action != null && action.startsWith("notifier_action") && !mIsNotificationShowing){
            String id = action.split("_")[2];
            String msg = getIntent().getStringExtra(getPackageName() + ".msg." +id);
            boolean isAward = getIntent().getBooleanExtra(getPackageName() + ".award_flag." +id, false);

            if(forceShow || (isAward && forAward) || (!isAward && !forAward)){
                View.OnClickListener listener = new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        mIsNotificationShowing = false;
                    }

                };

                AlertUtil.showAlert2(this, msg, "", listener);
                // Marks the dialog open and removes the notification from the intent so a later
                // resume does not show it again.
                mIsNotificationShowing = true;
                getIntent().setAction("");
                getIntent().removeExtra(getPackageName() + ".msg." +id);
                getIntent().removeExtra(getPackageName() + ".award_flag." +id);
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        HomefrontApplication.setCurrentActivity(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 120 is acted on; it raises the sharing-content event whatever the
        // result code.
        if (requestCode == SharingUtil.REQUEST_CODE_SHARE) {
            HomefrontApi.getInstance(this).fireSharingContentEvent();
        }
    }

    /**
     * Delegates to the tab fragment, so it relies on slidingFragment having been set in onCreate.
     */
    public void showFragment(Class fragmentClass) {
        slidingFragment.showFragment(fragmentClass);
    }



}
