/*
 * Acts as one shared gateway between the app's screens and a Parse backend. It initializes Parse,
 * signs users up and in, fetches config, news and awards, and reports results by posting event
 * objects on the default EventBus instead of returning them. A polling thread feeds location fixes
 * to startGeofenceTracking, which queries nearby geofences and calls onEnteredGeofence. Entering a
 * convention-center geofence starts beacon ranging, and in-range beacons are recorded in the local
 * DataSource. update() then drains pending app events, geofence hits and beacon hits from
 * DataSource, grants awards through award() and shows alerts or notifications. onCreate must run
 * first, because it initializes Parse and opens DataSource.
 */
package com.bravenix.hfresistancenetwork.api;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.bravenix.hfresistancenetwork.HomefrontApplication;
import com.bravenix.hfresistancenetwork.MainActivity;
import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.api.event.AvailAwardsUpdateEvent;
import com.bravenix.hfresistancenetwork.api.event.CheckPasswordEvent;
import com.bravenix.hfresistancenetwork.api.event.DeleteAccountEvent;
import com.bravenix.hfresistancenetwork.api.event.HomefrontConfigUpdateEvent;
import com.bravenix.hfresistancenetwork.api.event.LoginEvent;
import com.bravenix.hfresistancenetwork.api.event.LogoutEvent;
import com.bravenix.hfresistancenetwork.api.event.NewsFeedUpdateEvent;
import com.bravenix.hfresistancenetwork.api.event.ResetPassEvent;
import com.bravenix.hfresistancenetwork.api.event.SharingContentEvent;
import com.bravenix.hfresistancenetwork.api.event.SignupEvent;
import com.bravenix.hfresistancenetwork.api.event.UserEarnedAwardsUpdateEvent;
import com.bravenix.hfresistancenetwork.api.event.UserInfoEvent;
import com.bravenix.hfresistancenetwork.api.event.VideoEvent;
import com.bravenix.hfresistancenetwork.api.sql.AppEventData;
import com.bravenix.hfresistancenetwork.api.sql.BeaconData;
import com.bravenix.hfresistancenetwork.api.sql.DataSource;
import com.bravenix.hfresistancenetwork.api.sql.GeoData;
import com.bravenix.hfresistancenetwork.geofences.HomefronGeofenceApi;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.CommonUtil;
import com.bravenix.hfresistancenetwork.util.KLog;
import com.parse.ConfigCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class HomefrontApi {
    private static final String TAG = HomefrontApi.class.getSimpleName();

    /**
     * Keys into lastFetchTimeMap. setLastFetch stamps them after a successful load, and
     * needsFetching compares that stamp with the configured update frequency to throttle news,
     * award and geofence queries.
     */
    public static final String LAST_FETCH_NEWS = "news";
    public static final String LAST_FETCH_ALL_AWARDS = "allAwards";
    public static final String LAST_FETCH_MY_AWARDS = "myAwards";
    public static final String LAST_FETCH_GEOFENCE = "geo";

    /**
     * startGpsTask sleeps this many milliseconds between posted requestSingleLocationUpdate calls,
     * so the device is asked for a fresh fix about twice a minute.
     */
    public static final int GPS_REFRESH_TIME_INTERVAL = 30000; // 30sec

    // Singleton data.
    private static HomefrontApi instance = null;
    /**
     * fetchNewsfeed clears and refills this list on each successful load. onLoadFailed reposts it
     * as a success when it still holds articles from an earlier load.
     */
    private List<Article> articleList = new ArrayList<Article>();

    /**
     * This is the context from the first getInstance call. It is used for system services,
     * resources, preferences and the beacon service binding for the lifetime of the singleton.
     */
    private Context context;
    /**
     * The private "homefront-api" store holds the keys notifications, notification-seq,
     * geofences2, beacons and has-received-zone-message. Writes use commit(), so they are
     * synchronous.
     */
    private SharedPreferences preferences = null;
    /**
     * This stays null until fetchConfigIfNeeded runs. getDateFormatLocale and, once a fetch
     * timestamp exists, needsFetching dereference it without a null check.
     */
    private HomefrontConfig config;
    /**
     * This stays null until onCreate creates and opens it. Every method that records or reads
     * pending events, awards or beacons needs onCreate to have run first.
     */
    private DataSource dataSource;
    /**
     * The power saver is only created in onCreate and is held here so it is not collected while
     * the app runs.
     */
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * fetchUser skips its server refresh while less than 10 s have passed since this time.
     * onCreate resets it to 0, so the first fetchUser call always refreshes.
     */
    long mUserLastFetchTime = 0;        // Last fetch blocking time

    /**
     * Lazily creates the single instance under the class lock. The context passed on later calls
     * is ignored, because only the first caller's context is stored.
     */
    public static synchronized HomefrontApi getInstance(Context context) {
        if (instance == null) {
            instance = new HomefrontApi(context);
        }

        return instance;
    }

    /**
     * Only stores the context and opens preferences. Parse, DataSource and all tracking are set up
     * later, in onCreate.
     */
    private HomefrontApi(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("homefront-api", Context.MODE_PRIVATE);
    }

    /*
     * This should be invoked by some class that represents the entire application.
     * We'll put this method here, so it can be called by HomefrontApplication.
     */
    public void onCreate() {
        // Enable offline caching.
        Parse.enableLocalDatastore(context);

        // Register the custom parse classes.
        ParseUser.registerSubclass(HomefrontUser.class);
        // registerSubclass is the static ParseObject method reached through ParseUser, so each
        // call registers the named class as a Parse subclass whatever the qualifier. All
        // registrations happen before Parse.initialize below.
        ParseUser.registerSubclass(HFTRBeacon.class);
        ParseUser.registerSubclass(HFTRGeofence.class);
        ParseUser.registerSubclass(HFTRAward.class);
        ParseUser.registerSubclass(HFTRUserEarnedAward.class);
        ParseUser.registerSubclass(HFTRAwardLocalization.class);
        ParseUser.registerSubclass(HFTRGeofenceLocalization.class);
        ParseUser.registerSubclass(HFTRBeaconLocalization.class);

        // Enable crash reporting.
        ParseCrashReporting.enable(context);

        // Enable API connectivity, specifically to the Homefront App, on the server the manifest names.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(getMetadata("parseApplicationId"))
                .clientKey(getMetadata("parseClientKey"))
                .server(getMetadata("parseServerUrl"))
                .enableLocalDataStore()
                .build());

        // Enable revocable user sessions.
        ParseUser.enableRevocableSessionInBackground();

        // Get latest configuration.
        fetchConfigIfNeeded();

        // Makes the next fetchUser() call fetch the user right away.
        mUserLastFetchTime = 0;

        // Go through the Parse Push service.
        setNotifications(preferences.getBoolean("notifications", true));

        // Send one location update.
        this.requestSingleLocationUpdate();

        // Check if geofences should be enabled or disabled and set then.
        setGeofencesEnabled(getGeofencesEnabledFlag());

        // For beacons, you can explicitly turn them off.
        setBeaconsEnabled(this.isBeaconsEnabled());

        // Operate offline.
        dataSource = new DataSource(context);
        // DataSource is opened before fetchGeofences and update() further down, both of which can
        // reach it through tracking and event processing.
        dataSource.open();

        // Prepare for beacon sensitivity.
        this.backgroundPowerSaver = new BackgroundPowerSaver(context);

        // Get the set of current geofences & their times.
        fetchGeofences();

        // Resolve any pending geo trigger events and/or pending rewards.
        update();
        
        // Starts the endless background loop that keeps asking for location fixes every
        // GPS_REFRESH_TIME_INTERVAL.
        startGpsTask();
    } //end-method
    
  /**
   * Spawns a thread that loops forever. Each pass posts requestSingleLocationUpdate to the main
   * looper and then sleeps 30 s. Posting is needed because requestSingleLocationUpdate hands
   * Looper.myLooper() to LocationManager, and the main thread has a looper while this worker
   * thread does not. Each call starts another independent loop.
   */
  void startGpsTask(){
      new Thread(new Runnable(){
          public void run(){
              try{
                  while(true){
                      // A new Handler bound to the main looper is created on every pass. It only
                      // exists to carry the runnable over to the main thread.
                      Handler h = new Handler(Looper.getMainLooper());
                      h.post(new Runnable(){
                          public void run(){
                              try{
                                KLog.i(TAG, "start requestSingleLocationUpdate");
                              	// Exceptions here, such as a missing location permission, are
                              	// caught per pass, so one failed request does not stop the polling
                              	// loop.
                              	HomefrontApi.this.requestSingleLocationUpdate();
                              }
                              catch(Exception e){
                                  Log.i(TAG, "Update geo fence info failed. "+e.getLocalizedMessage());
                              }
                          }
                      });
                      // The loop only ends if sleep throws, for example when the thread is
                      // interrupted. The outer catch then logs and the thread exits.
                      Thread.sleep(GPS_REFRESH_TIME_INTERVAL);
                  }
              }
              catch(Exception e){
                  Log.i(TAG, "Update geo fence info failed. "+e.getLocalizedMessage());
              }
          }
      }).start();
    }

    /**
     * A network that is still connecting counts as available. When there is no active network at
     * all, getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because in airplane mode it will be null
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /*
     * Resolves any pending geofence / beacon events.
     */
    public void update() {
        // When offline, nothing is processed, and the pending rows stay in DataSource for a later
        // call of update().
        if (isNetworkAvailable()) {
            // App events are only processed for a logged-in user, because the awards they grant
            // are saved against the current user.
            if (isLoggedIn()) {
                processAppEvents();
            }

            processGeos();
            processBeacons();
        }
    }

    /**
     * Issues one background Parse query per unprocessed app event. The query finds localizations
     * in the device language whose award has a type equal to the event's type. On success the
     * event is marked processed, and each returned award the user does not yet hold is granted,
     * announced by notification and, when an activity is in front, shown in an alert.
     */
    private void processAppEvents() {
        List<AppEventData> eventSet = dataSource.getUnprocessedAppEvents();
        if (eventSet != null) {
            for (final AppEventData event : eventSet) {
                ParseQuery<HFTRAwardLocalization> query = ParseQuery.getQuery("HFTRAwardLocalization");
                // getLanguage gives the raw device language, for example "en" for both en_US and
                // en_GB, so localizations are matched on that two-letter code.
                query.whereMatches("language", getLanguage().toLowerCase());
                query.include("associatedAward");

                ParseQuery<HFTRAward> awardQuery = ParseQuery.getQuery("HFTRAward");
                awardQuery.whereMatches("type", event.type);
                // This joins the two queries: a localization qualifies only when its
                // associatedAward pointer is one of the awards whose type matches the event.
                query.whereMatchesKeyInQuery("associatedAward", "objectId", awardQuery);

                query.findInBackground(new FindCallback<HFTRAwardLocalization>() {
                    @Override
                    public void done(List<HFTRAwardLocalization> list, ParseException e) {
                        // The event is consumed only when the query succeeds. A failed query
                        // leaves it unprocessed, so the next update() retries it.
                        if (e == null) {
                            // Consume the app event.
                            dataSource.saveAppEvent(event.type, 1);

                            // One event can match several awards of the same type, and each is
                            // checked and granted on its own.
                            for (HFTRAwardLocalization awardLoc : list) {
                                // hasAward checks the local award cache and then the server, so
                                // awards already earned on another device are not granted twice.
                                if (!hasAward(awardLoc.getAward().getObjectId())) {
                                    // The notification and alert happen only after award() has
                                    // saved the earned-award record. If the save fails, nothing is
                                    // shown.
                                    if (HomefrontApi.this.award(awardLoc.getAward())) {
                                        HomefrontApi.this.sendNotification(awardLoc.getMessageNotification(), true);
                                        // The system notification is always sent first. The in-app
                                        // alert is added only when an activity is currently in
                                        // front.
                                        if (HomefrontApplication.getCurrentActivity() != null) {
                                            final Activity act = (Activity) HomefrontApplication.getCurrentActivity();
                                            final String msg = awardLoc.getMessageNotification();
                                            act.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    View.OnClickListener listener = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Dismissing the alert clears the flag that
                                                            // processBeacons checks before showing its own
                                                            // message alerts.
                                                            mIsBeanPopupShowing = false;
                                                        }
                                                    };
                                                    // The flag is set just before the alert appears.
                                                    // While it is true, processBeacons does not pop up
                                                    // award-less beacon messages.
                                                    mIsBeanPopupShowing = true;                                                    
                                                    AlertUtil.showAlert2(act, msg, "", listener);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
            } // end-for
        }
    } // end-method

    /**
     * Fires an application event, which is used to grant awards.
     * @param eventName The name of the event type being fired.
     */
    public void fireAppEvent(String eventName) {
        // The event is stored first and processed right away when the network is up. Offline, it
        // waits in DataSource until a later update().
        dataSource.fireAppEvent(eventName);
        this.update();
    }

    /**
     * Reads a string from the app's manifest meta-data. The result is null when the package lookup
     * fails, when the manifest has no meta-data bundle, or when the name is absent.
     */
    private String getMetadata(String name) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no meta-data at all, so it is checked
            // before reading.
            if (appInfo.metaData != null) {
                return appInfo.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) { }

        return null;
    }

    /**
     * Uses a callback that only logs success or failure of the subscription change.
     */
    public void setNotifications(final boolean flag) {
        setNotifications(flag, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully changed push subscription to: " + flag);
                } else {
                    Log.e("com.parse.push", "failed to change push to: " + flag, e);
                }
            }
        });
    }

    /**
     * The preference is stored first, so getNotificationsEnabled reflects the new choice
     * immediately. Turning notifications off makes no Parse call and completes the callback at
     * once with no error.
     */
    public void setNotifications(boolean flag, SaveCallback callback) {
        preferences.edit().putBoolean("notifications", flag).commit();

        // Only enabling contacts Parse, by subscribing this installation to push in the
        // background.
        if (flag) {
            ParsePush.subscribeInBackground("", callback);
        } else {
            callback.done(null);
        }
    }

    /**
     * Defaults to true when the user has never made a choice. sendNotification checks this before
     * showing anything.
     */
    public boolean getNotificationsEnabled() {
        return preferences.getBoolean("notifications", true);
    }

    /**
     * Maps a hash of the notification text plus its award flag to the time it was last shown.
     * sendNotification uses it to suppress repeats.
     */
    Map<String, Long> notificationTimeMap = new HashMap<String, Long>();

    /**
     * Picks the next id from the rotating sequence, so separate notifications can sit side by side
     * in the shade.
     */
    public void sendNotification(String text, boolean isAward) {
        sendNotification(text, isAward, getNotificationId());
    }

    /**
     * Synchronized, so the check and update of notificationTimeMap cannot interleave between
     * threads. Identical content is suppressed for 10 minutes. For example, text "X" with isAward
     * true shown at t=0 is skipped again at t=9 min and shown at t=11 min. The same text with
     * isAward false counts as different content.
     */
    public synchronized void sendNotification(String text, boolean isAward, int id) {
        if (this.getNotificationsEnabled()) {
            // The award flag is part of the hash input, so the same text sent as an award and as a
            // plain message is tracked separately.
            String md5 = CommonUtil.md5(text + isAward);
            Long timeNotified = notificationTimeMap.get(md5);

            // Do not resend this content within 10 minutes.
            if (timeNotified != null && System.currentTimeMillis() - timeNotified < 10 * 60000) {
                // Returns silently, with no notification and no timestamp refresh, so the
                // 10-minute window still counts from the first showing.
                return;
            } else {
                // The time is recorded before the notification is built, so the window applies
                // even if building or posting fails later.
                notificationTimeMap.put(md5, System.currentTimeMillis());

                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentTitle("Homefront Achievement");
                builder.setContentText(text);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setSmallIcon(R.drawable.ic_system);
                builder.setAutoCancel(true);

                // Create the pending intent and add it to the Notification
                Intent resultIntent = new Intent(context, MainActivity.class);
                // The action carries the id so intents for different notifications are not treated
                // as equal. Otherwise FLAG_UPDATE_CURRENT would overwrite an earlier
                // notification's extras with the newest ones.
                resultIntent.setAction("notifier_action_" + id);
                // Extra names carry the id suffix, for example the package name followed by
                // ".msg.103", so each notification's text and award flag travel under distinct
                // keys.
                resultIntent.putExtra(context.getPackageName() + ".msg." + id, text);
                resultIntent.putExtra(context.getPackageName() + ".award_flag." + id, isAward);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Adds the manifest-declared parent activities of MainActivity to the back stack,
                // so Back from the opened screen follows that hierarchy.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // The request code is always 0. Pending intents stay distinct only through the
                // per-id action set above.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = builder.build();
                // Posting with an id that is already showing replaces that notification. Since ids
                // cycle through ten values, the eleventh notification replaces the first if it is
                // still visible.
                mNotificationManager.notify(id, notification);
            }
        }
    }

    /**
     * Returns the stored sequence value, defaulting to 100, and stores its successor in the range
     * 100 to 109. For example, a stored 109 gives ((109-100+1)%10)+100 = 100 as the next value,
     * while 109 itself is returned this time.
     */
    private int getNotificationId() {
        int rtn = preferences.getInt("notification-seq", 100);
        int rtn2 = ((rtn - 100 + 1) % 10) + 100;
        preferences.edit().putInt("notification-seq", rtn2).commit();

        return rtn;
    }

    /**
     * Offline, this posts a SignupEvent error without contacting the server. Otherwise it builds a
     * HomefrontUser and signs it up in the background. Each outcome posts one SignupEvent, and
     * success also fires the REGISTER app event.
     */
    public void signUp(String firstName,
                       String lastName,
                       String nickName,
                       String password,
                       String country,
                       String gender,
                       String email,
                       Date dob,
                       boolean isSubscribedFromToNewsLetter) {
        // The lowercased email is used as both username and email, matching login(), which
        // lowercases before logging in, so mixed-case input still finds the account.
        final String lowerCaseEmail = email.toLowerCase();

        // With no network the server is never contacted. The posted event carries the
        // connection-lost title, message and flag.
        if (!isNetworkAvailable()) {
            SignupEvent event = new SignupEvent();
            event.setErrorMessage(context.getResources().getString(R.string.check_your_internet_connection));
            event.setErrorTitle(context.getResources().getString(R.string.connection_lost));
            event.setNoInternetConnection();

            EventBus.getDefault().post(event);
        } else {
            final HomefrontUser user = new HomefrontUser();
            user.setUsername(lowerCaseEmail);
            user.setFirstname(firstName);
            user.setLastname(lastName);
            user.setNickname(nickName);
            user.setGender(gender);
            user.setPassword(password);
            user.setDob(dob);
            user.setEmail(lowerCaseEmail);
            user.setCountry(country.toUpperCase()); // Upper case. Required by backend API.
            user.setDob(dob);
            user.setIsSubscribedToNewsletter(isSubscribedFromToNewsLetter);
            // Every account created here carries the same registration source value.
            user.setRegisteredFromGame("HFTR");

            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    SignupEvent event = new SignupEvent();

                    if (e != null) {
                        // Validation errors are only treated as a duplicate nickname when the
                        // server message contains that phrase. Other validation errors fall
                        // through to the generic backend message.
                        if (e.getCode() == ParseException.VALIDATION_ERROR && e.getMessage().contains("Nickname duplicate error")) {
                            event.setErrorMessage(context.getString(R.string.nickname_already_used));
                        } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                            // Account already exists for this email address
                            event.setErrorMessage(context.getString(R.string.email_already_taken));
                        } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            event.setNoInternetConnection();
                            event.setErrorTitle(context.getString(R.string.connection_lost));
                            event.setErrorMessage(context.getString(R.string.check_your_internet_connection));
                        } else if (e.getCode() == ParseException.EMAIL_TAKEN) {
                            event.setErrorMessage(context.getString(R.string.email_already_taken));
                        } else {
                            event.setErrorMessage(context.getString(R.string.error_backend));
                        }

                        event.setThrowable(e);
                        e.printStackTrace();
                    } else {
                        // A successful sign-up makes the new user the current Parse user, so the
                        // REGISTER event can be processed as a logged-in app event.
                        HomefrontApi.this.fireAppEvent("REGISTER");
                    }

                    // The event is posted on both paths. On success it has no error set, which
                    // subscribers can use to tell the outcomes apart.
                    EventBus.getDefault().post(event);
                }
            });
        }
    }

    /**
     * A config fetched within the last hour is reposted as-is. For example, a fetch 59 min ago is
     * reused, while one 61 min ago triggers a refresh. Otherwise the locally cached Parse config
     * becomes the current config immediately, and a background fetch replaces it and posts
     * HomefrontConfigUpdateEvent when it completes.
     */
    public void fetchConfigIfNeeded() {
        // config is null on first use, so the first call always takes the fetch path, whatever
        // configLastFetchedTime holds.
        if (config != null && System.currentTimeMillis() - configLastFetchedTime <= 3600 * 1000) {
            // The cached config is still fresh enough.
            EventBus.getDefault().post(new HomefrontConfigUpdateEvent(config));
        } else {
            // Get the current config from Parse, if it exists.
            config = new HomefrontConfig(ParseConfig.getCurrentConfig());

            // Until this background fetch finishes, getHomefrontConfig returns the locally cached
            // config set on the line above.
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig parseConfig, ParseException e) {
                    if (e == null) {
                        // Set the config to the new one received from the server.
                        config = new HomefrontConfig(parseConfig);

                        // Set the last time the config file was stored.
                        configLastFetchedTime = System.currentTimeMillis();

                        // Notify anything monitoring this task.
                        EventBus.getDefault().post(new HomefrontConfigUpdateEvent(config));
                    } else {
                        // Reset expiration watch for the cached config info.
                        configLastFetchedTime = 0;
                        // The fetch time is reset to 0 before this, so the next call fetches again
                        // instead of trusting the cached config.
                        e.printStackTrace();

                        // The error is classified as connectivity only when the device reports no
                        // network. Other failures are treated as server or session problems.
                        if (!isNetworkAvailable()) {
                            HomefrontConfigUpdateEvent event = new HomefrontConfigUpdateEvent(e);

                            event.setErrorMessage(context.getResources().getString(R.string.check_your_internet_connection));
                            event.setErrorTitle(context.getResources().getString(R.string.connection_lost));
                            event.setNoInternetConnection();
                            EventBus.getDefault().post(event);
                        } else {
                            // These three codes mean the stored session is no longer valid.
                            // Logging out clears it, so the retry runs without a session.
                            if (e.getCode() == ParseException.SESSION_MISSING
                                    || e.getCode() == ParseException.INVALID_SESSION_TOKEN
                                    || e.getCode() == ParseException.INVALID_LINKED_SESSION) {
                                // Session problem: log out and try again.
                                HomefrontApi.this.logout();
                                // The retry takes the fetch path again, because
                                // configLastFetchedTime was just reset to 0.
                                HomefrontApi.this.fetchConfigIfNeeded();
                            } else {
                                e.printStackTrace();

                                HomefrontConfigUpdateEvent event = new HomefrontConfigUpdateEvent(e);
                                event.setErrorMessage(context.getResources().getString(R.string.error_backend_transaction));
                                EventBus.getDefault().post(event);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reflects only the locally cached current user. No server check is made.
     */
    public boolean isLoggedIn() {
        return ParseUser.getCurrentUser() != null;
    }

    /**
     * Returns the cached verification flag. When it is false, a background refresh of the user
     * starts without waiting for it, so a later call may return true once that refresh lands. It
     * returns false when nobody is logged in.
     */
    public boolean isEmailVerified() {
        boolean verified = false;

        if (isLoggedIn()) {
            if (!getUser().isEmailVerified()) {
                getUser().fetchInBackground();
            } else {
                verified = true;
            }
        }


        return verified;
    }

    /**
     * LogoutEvent is posted from the logout callback whether or not logout failed. The local award
     * and event store is reset immediately, without waiting for that callback.
     */
    public void logout() {
        getUser();

        HomefrontUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                EventBus.getDefault().post(new LogoutEvent());
            }
        });

        // Clear aged awards.
        dataSource.reset();
    }

    /**
     * Verifies a password by logging in again as the current user's username. It needs a logged-in
     * user, because getUser() is dereferenced. Success posts a CheckPasswordEvent with no error
     * set.
     */
    public void checkPassword(String password) {
        if (!isNetworkAvailable()) {
            CheckPasswordEvent event = new CheckPasswordEvent();
            event.setErrorMessage(context.getResources().getString(R.string.check_your_internet_connection));
            event.setErrorTitle(context.getResources().getString(R.string.connection_lost));
            event.setNoInternetConnection();

            EventBus.getDefault().post(event);
        } else {
            ParseUser.logInInBackground(getUser().getUsername(), password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        CheckPasswordEvent error = new CheckPasswordEvent();

                        // Parse reports a wrong username and password pair as OBJECT_NOT_FOUND, so
                        // that code is shown as an invalid password.
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            error.setErrorMessage(context.getString(R.string.invalid_password));
                        } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            error.setNoInternetConnection();
                            error.setErrorTitle(context.getString(R.string.connection_lost));
                            error.setErrorMessage(context.getString(R.string.check_your_internet_connection));
                        } else {
                            error.setErrorMessage(context.getResources().getString(R.string.error_backend));
                            error.setErrorTitle(context.getResources().getString(R.string.error_dialog_title));
                        }

                        EventBus.getDefault().post(error);
                    } else {
                        CheckPasswordEvent event = new CheckPasswordEvent();
                        EventBus.getDefault().post(event);
                    }
                }
            });
        }
    }

    /**
     * Re-authenticates the current user with the given password, then deletes that user on the
     * server. After a successful delete it logs out locally and resets DataSource. Each path posts
     * exactly one DeleteAccountEvent, which has no error set only on success.
     */
    public void deleteAccount(String password) {
        if (!isNetworkAvailable()) {
            DeleteAccountEvent event = new DeleteAccountEvent();
            event.setErrorMessage(context.getResources().getString(R.string.check_your_internet_connection));
            event.setErrorTitle(context.getResources().getString(R.string.connection_lost));
            event.setNoInternetConnection();

            EventBus.getDefault().post(event);
        } else {
            ParseUser.logInInBackground(getUser().getUsername(), password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        DeleteAccountEvent error = new DeleteAccountEvent();
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            error.setErrorMessage(context.getString(R.string.invalid_password));
                        } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            error.setErrorTitle(context.getResources().getString(R.string.connection_lost));
                            error.setNoInternetConnection();
                            error.setErrorMessage(context.getString(R.string.check_your_internet_connection));
                        } else {
                            error.setErrorMessage(context.getResources().getString(R.string.error_backend));
                            error.setErrorTitle(context.getResources().getString(R.string.error_dialog_title));
                        }

                        EventBus.getDefault().post(error);
                    } else {
                        // Deletes the user object returned by the fresh login, which is the one
                        // whose password was just confirmed.
                        user.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    e.printStackTrace();
                                    DeleteAccountEvent event = new DeleteAccountEvent();
                                    event.setErrorMessage(context.getResources().getString(R.string.error_backend));
                                    EventBus.getDefault().post(event);
                                } else {
                                    // Any failure in local logout is caught here, so the
                                    // DataSource reset and the success event still happen after
                                    // the server-side delete.
                                    try {HomefrontApi.this.getUser(); HomefrontUser.logOutInBackground();}catch(Throwable t){t.printStackTrace();}
                                    // Clear aged awards, as logout does.
                                    dataSource.reset();
                                    DeleteAccountEvent event = new DeleteAccountEvent();
                                    EventBus.getDefault().post(event);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns null when logged out. The cast relies on HomefrontUser having been registered as the
     * ParseUser subclass in onCreate.
     */
    public HomefrontUser getUser() {
        return (HomefrontUser) ParseUser.getCurrentUser();
    }

    /**
     * Returns null before fetchConfigIfNeeded has run for the first time.
     */
    public HomefrontConfig getHomefrontConfig() {
        return config;
    }

    /**
     * Offline, this posts a LoginEvent error. Otherwise it logs in with the lowercased email and
     * posts a LoginEvent with the user on success, or with an error in every other case.
     */
    public void login(String email, String password) {
        final String username = email.toLowerCase();

        if (!isNetworkAvailable()) {
            LoginEvent event = new LoginEvent();
            event.setErrorMessage(context.getResources().getString(R.string.check_your_internet_connection));
            event.setErrorTitle(context.getResources().getString(R.string.connection_lost));
            event.setNoInternetConnection();
            EventBus.getDefault().post(event);
        } else {
            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    // A null user means the login failed, and e then describes why.
                    if (user != null) {
                        //If user's email address has been verified, they may login to the app
                        if (user.has("emailVerified") && user.getBoolean("emailVerified")) {
                            EventBus.getDefault().post(new LoginEvent(HomefrontApi.this.getUser()));
                            // The success event is posted before the APP_SIGN_IN app event is
                            // recorded and processed.
                            HomefrontApi.this.fireAppEvent("APP_SIGN_IN");
                        } else {
                            try{ParseUser.logOut();}catch(Throwable t){t.printStackTrace();}
                            LoginEvent error = new LoginEvent();
                            error.setError(true);
                            error.setErrorMessage(context.getString(R.string.email_not_verified));
                            EventBus.getDefault().post(error);
                        }
                    } else {
                        // Only wrong-credential and connection failures get a user-facing message.
                        // Other codes post the event carrying just the exception.
                        LoginEvent error = new LoginEvent(e);

                        //Incorrect username and password combination
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            error.setErrorMessage(context.getString(R.string.invalid_param));
                        } else if (e.getCode() == ParseException.CONNECTION_FAILED){
                            error.setErrorTitle(context.getResources().getString(R.string.connection_lost));
                            error.setNoInternetConnection();
                            error.setErrorMessage(context.getString(R.string.check_your_internet_connection));
                        }

                        EventBus.getDefault().post(error);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds the key used for the config's language-to-feed map. en_GB gives "uk", en_AU gives
     * "au", en_US stays "en", and fr_FR gives "fr".
     */
    public String getAppLanguage() {
        String lang = java.util.Locale.getDefault().getLanguage(); // "en", "fr", etc.
        String country = java.util.Locale.getDefault().getCountry().toLowerCase(); // "GB", "AU", etc.

        // The country is lowercased above, so "GB" from the locale compares equal to "gb".
        if (lang.equals("en")) {
            if (country.equals("gb")) {
                lang = "uk";
            } else if (country.equals("au")) {
                lang = "au";
            }
        }

        return lang;
    }

    /**
     * Unlike getAppLanguage, this returns the bare language. Localization queries therefore use
     * "en" for British and Australian English too.
     */
    public String getLanguage() {
        String lang = java.util.Locale.getDefault().getLanguage(); // "en", "fr", etc.

        return lang;
    }

    // Falls back to an English default locale when the device language is not
    // one of the languages the App supports.
    public void makeLocaleCorrect() {
        // Uses the app-level code, so "uk" and "au" pass the check below.
        String lang = this.getAppLanguage();

        // Any language outside the seven accepted codes falls back to English. For example, pt_BR
        // gives "pt", which is not in the list, so the default becomes Locale.ENGLISH.
        if (!lang.equals("en") && !lang.equals("uk") && !lang.equals("au") && !lang.equals("de") && !lang.equals("es")
            && !lang.equals("fr") && !lang.equals("it")) {
            // This changes the process-wide default locale, so later getLanguage and
            // getAppLanguage calls return "en".
            Locale.setDefault(Locale.ENGLISH);
        }
    }

    /**
     * Needs a non-null config. A device whose app language has a feed keeps its own locale for
     * dates. Any other language falls back to English, matching the English feed used in
     * fetchNewsfeed.
     */
    public Locale getDateFormatLocale() {
        String feedUrl = config.getLanguageToFeedUrlMap().get(getAppLanguage());

        // Use the device locale only when a feed exists for its language.
        return feedUrl == null ? Locale.ENGLISH : Locale.getDefault();
    }

    /**
     * Throttled by needsFetching. A missing config or empty feed map posts an error event
     * immediately. Otherwise the feed for the app language, or failing that the English feed, is
     * loaded asynchronously with PkRSS, and the result or cached articles are posted as
     * NewsFeedUpdateEvent.
     */
    public void fetchNewsfeed() {
        if (needsFetching(LAST_FETCH_NEWS)) {
            // When config is null, the check short-circuits before getLanguageToFeedUrlMap is
            // called.
            if (config == null || config.getLanguageToFeedUrlMap().isEmpty()) {
                NewsFeedUpdateEvent event = new NewsFeedUpdateEvent(new Exception("news feed load failed"));
                event.setErrorMessage("could not access news feed");
                EventBus.getDefault().post(event);
                return;
            }

            // The lookup uses the app-level code, so British users look up "uk" before falling
            // back to "en".
            String feedUrl = config.getLanguageToFeedUrlMap().get(getAppLanguage());

            // Fallback on English when a feed isn't available in desired language.
            if (feedUrl == null) {
                // English is the last resort. If the map has no "en" entry either, an error event
                // with no message is posted.
                feedUrl = config.getLanguageToFeedUrlMap().get("en");

                // If this still hasn't populated anything, return.
                if (feedUrl == null) {
                    NewsFeedUpdateEvent event = new NewsFeedUpdateEvent(new Exception("news feed load failed"));
                    EventBus.getDefault().post(event);

                    return;
                }
            }

            // load, callback and async queue the download off the calling thread. Results arrive
            // through the callbacks below.
            PkRSS.with(context).load(feedUrl).callback(new Callback() {
                @Override
                public void onPreload() {

                }

                @Override
                public void onLoaded(List<com.pkmmte.pkrss.Article> list) {
                    // The timestamp is set only on success, so a failed load is retried on the
                    // next call instead of waiting out the update frequency.
                    setLastFetch(LAST_FETCH_NEWS);

                    articleList.clear();

                    for (com.pkmmte.pkrss.Article a : list) {
                        articleList.add(new Article(a));
                    }

                    NewsFeedUpdateEvent event = new NewsFeedUpdateEvent(articleList);
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onLoadFailed() {
                    // A failure with articles still cached from an earlier load reposts them as a
                    // normal update rather than an error.
                    if (articleList.isEmpty()) {
                        if (!isNetworkAvailable()) {
                            NewsFeedUpdateEvent event = new NewsFeedUpdateEvent();
                            event.setErrorTitle(context.getResources().getString(R.string.connection_lost));
                            event.setErrorMessage(context.getResources().getString(R.string.check_your_internet_connection));
                            event.setNoInternetConnection();
                            EventBus.getDefault().post(event);
                        } else {
                            NewsFeedUpdateEvent event = new NewsFeedUpdateEvent();
                            event.setErrorMessage(context.getResources().getString(R.string.error_backend));
                            EventBus.getDefault().post(event);
                        }
                    } else {
                        NewsFeedUpdateEvent event = new NewsFeedUpdateEvent(articleList);
                        EventBus.getDefault().post(event);
                    }
                }
            }).async();
        }
    }

    /**
     * Sends the reset request in the background and always posts one ResetPassEvent. It carries
     * the exception only when the request failed.
     */
    public void sendEmailResetPass(String email) {
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                ResetPassEvent event = new ResetPassEvent();

                if (e != null) {
                    event.setThrowable(e);
                }

                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Currently, only one geofence's connected beacons can be monitored at a time.
     * So we keep track of which one the user is currently near and monitor all of their
     * beacons.
     */
    private BeaconConsumer beaconConsumer = new HomefrontBeaconConsumer();
    /**
     * Beacons of the current geofence that are still worth ranging, keyed by UUID, major and
     * minor. startListenForBeaconsInGeofence fills it, the range notifier reads and prunes it, and
     * stopListeningForBeaconsInGeofence and setBeaconsEnabled empty it.
     */
    private Map<BeaconKey, HFTRBeacon> beaconMap = new HashMap<BeaconKey, HFTRBeacon>();
    /**
     * Object ids of beacons found within their radius on the latest ranging pass. It is cleared at
     * the start of each pass and read by processBeacons.
     */
    private Map<String, Boolean> currentActiveBeacons = new HashMap<String, Boolean>();
    /**
     * Object id of the geofence whose beacons are being ranged, or null when none is. processGeos
     * also uses it to decide when a geofence hit is consumed.
     */
    private String currentBeaconGeofence = null;

    /**
     * Does nothing when the geofence is already current. Otherwise it stops the old geofence,
     * queries the new one's beacons, adds the relevant ones to beaconMap, starts ranging if any
     * were added, records the new geofence as current and runs update().
     */
    public void startListenForBeaconsInGeofence(final String geofenceObjectId) {
        // currentBeaconGeofence is set only when the query callback succeeds. Until then, a
        // repeated call with the same id issues its query again.
        if (!geofenceObjectId.equals(currentBeaconGeofence)) {
            if (currentBeaconGeofence != null) {
                // This is called while currentBeaconGeofence still names the old geofence, which
                // stopListeningForBeaconsInGeofence requires before it acts.
                stopListeningForBeaconsInGeofence(currentBeaconGeofence);
                beaconMap.clear();
            }

            ParseQuery<HFTRGeofence> geoQuery = ParseQuery.getQuery("HFTRGeofence");
            geoQuery.whereMatches("objectId", geofenceObjectId);

            ParseQuery<HFTRBeacon> query = ParseQuery.getQuery("HFTRBeacon");
            query.include("associatedAward");
            query.whereMatchesKeyInQuery("associatedGeofence", "objectId", geoQuery);
            query.findInBackground(new FindCallback<HFTRBeacon>() {
                @Override
                public void done(List<HFTRBeacon> list, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        for (HFTRBeacon b : list) {
                            BeaconKey key = new BeaconKey(b);
                            // Beacons with no recorded hit in DataSource are tracked and pinned
                            // locally, so later offline queries can find them.
                            if (!dataSource.hasBeacon(b.getObjectId())) {
                                beaconMap.put(key, b);
                                b.pinInBackground();
                            }
                            // Award-less beacons are tracked even after a recorded hit, because
                            // their messages can show again. Beacons with an award and a recorded
                            // hit are left out.
                            if (b.getAward() == null) {
                                beaconMap.put(key, b);
                            }
                        }
                        // Ranging is only started when at least one beacon is worth looking for.
                        if(!beaconMap.isEmpty()){
                            startListenForBeacons();
                        }
                        // Recorded after the map is filled. On a failed query the old value stays,
                        // so the next call for this id tries again.
                        currentBeaconGeofence = geofenceObjectId;

                        // Processes any geofence or beacon hits already pending now that the
                        // beacon set is known.
                        HomefrontApi.this.update();
                    }
                }
            });
        }
    }

    /**
     * Acts only for the current geofence. It clears currentBeaconGeofence immediately, then
     * removes and unpins that geofence's beacons in the query callback, and unbinds ranging once
     * beaconMap is empty.
     */
    public void stopListeningForBeaconsInGeofence(final String geofenceObjectId) {
        // A stop request for any other geofence is ignored, so stale exit events cannot tear down
        // the current ranging.
        if (geofenceObjectId.equals(currentBeaconGeofence)) {
            currentBeaconGeofence = null;
            ParseQuery<HFTRGeofence> geoQuery = ParseQuery.getQuery("HFTRGeofence");
            geoQuery.whereMatches("objectId", geofenceObjectId);

            ParseQuery<HFTRBeacon> query = ParseQuery.getQuery("HFTRBeacon");
            query.whereMatchesKeyInQuery("associatedGeofence", "objectId", geoQuery);
            query.findInBackground(new FindCallback<HFTRBeacon>() {
                @Override
                public void done(List<HFTRBeacon> list, ParseException e) {
                    if (e != null) {
                        // OBJECT_NOT_FOUND, meaning no beacons matched, is expected here and is
                        // not logged.
                        if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                            e.printStackTrace();
                        }
                    } else {
                        for (HFTRBeacon b : list) {
                            beaconMap.remove(new BeaconKey(b));
                            b.unpinInBackground();
                        }

                        // If some other entries remain in beaconMap, ranging keeps running.
                        if (beaconMap.isEmpty()) {
                            stopListenForBeacons();
                        }
                    }
                }
            });
        }
    }

    /**
     * The value is stored under the key "geofences2".
     */
    public int getGeofencesEnabledFlag() {
        return preferences.getInt("geofences2", -1); // 1 == enabled, 0 = disabled, -1 = no choice saved yet
    }

    /**
     * Beacons default to enabled until the user turns them off.
     */
    public boolean isBeaconsEnabled() {
        return preferences.getBoolean("beacons", true);
    }

    /**
     * Stores the tri-state flag. -1 is saved but leaves the geofence API untouched. 0 disables it.
     * 1 enables it and starts a geofence fetch immediately.
     */
    public void setGeofencesEnabled(int flag) {
        preferences.edit().putInt("geofences2", flag).commit();

        // A flag of -1, meaning no choice yet, does not switch geofencing on or off.
        if (flag >= 0) {
            HomefronGeofenceApi.getInstance(context).setEnabled(flag == 1);
            if (flag == 1) {    // if enabled from disabled, start update now
                fetchGeofences();
            }
        }
    }

    /**
     * Disabling empties beaconMap and unbinds the beacon service. Enabling only stores the flag,
     * and ranging resumes the next time startListenForBeaconsInGeofence finds beacons to watch.
     */
    public void setBeaconsEnabled(boolean flag) {
        preferences.edit().putBoolean("beacons", flag).commit();

        // Clearing the map first means a ranging pass that is still in progress finds no beacons
        // to match.
        if (!flag) {
            beaconMap.clear();
            stopListenForBeacons();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    synchronized void requestSingleLocationUpdate() {
        // Asks the GPS provider and then the network provider for one fix each. Callbacks are
        // delivered on the calling thread's looper. Each fix accepted by isBetterAccuracy becomes
        // mLastLocation and is passed to startGeofenceTracking. The method is synchronized on the
        // same monitor as startGeofenceTracking.
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Two passes: i=0 registers the GPS provider and i=1 the network provider, so two
        // independent single-shot listeners are registered per call.
        for (int i = 0; i < 2; i++) {
            String myProvider = "";
            if (i == 0) {
                myProvider = LocationManager.GPS_PROVIDER;
            } else if (i == 1) {
                myProvider = LocationManager.NETWORK_PROVIDER;
            }

            // Exceptions from this call, such as a missing permission or an unavailable provider,
            // propagate to the caller. startGpsTask's posted runnable catches them.
            locationManager.requestSingleUpdate(myProvider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A network fix is dropped once a GPS fix has been stored, so coarse fixes
                    // cannot replace a GPS one.
                    if (isBetterAccuracy(location)) {
                        mLastLocation = location;

                        HomefrontApi.this.startGeofenceTracking(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle bundle) {
                    // Status changes reuse the provider's last known fix, which may be older than
                    // the live fix the request is waiting for.
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (isBetterAccuracy(location)) {
                        mLastLocation = location;

                        HomefrontApi.this.startGeofenceTracking(location);
                    }                   
                }

                @Override
                public void onProviderEnabled(String s) {
                    Location location = locationManager.getLastKnownLocation(s);
                    if (isBetterAccuracy(location)) {
                        mLastLocation = location;

                        HomefrontApi.this.startGeofenceTracking(location);
                    }
                }

                @Override
                public void onProviderDisabled(String s) {

                }
            }, Looper.myLooper());
        } // end-for
    }

    long mLastLocationUpdateTime = 0;
    /**
     * The most recently accepted fix. isBetterAccuracy reads its provider to rank new fixes.
     */
    Location mLastLocation = null;
    /**
     * Time of the last tracking pass that got past the gate. startGeofenceTracking enforces at
     * least 15 s between passes.
     */
    long mLastTrackingTime = 0;
    /**
     * Active geofences from the last nearby-geofence query. It is synchronized because a
     * background task rebuilds it while checks read it, and checkLocationInGeofenceList iterates
     * over a copy.
     */
    List<HFTRGeofence> mLastGeofenceList = Collections.synchronizedList(new ArrayList<HFTRGeofence>());
    /**
     * True while a nearby-geofence query is outstanding. It lengthens the tracking gap from 15 s
     * to 60 s so queries do not pile up.
     */
    boolean isQueringGeofence = false;
    /**
     * Where the last geofence query was made. A new Location starts at latitude and longitude 0,
     * so the first real fix is normally more than 3 km away and triggers a query.
     */
    Location mLocationWhenFetchingGeofence = new Location("default");

    /**
     * Rejects null. It accepts any GPS fix, and a network fix only when no fix is stored yet or
     * the stored one also came from the network.
     */
    boolean isBetterAccuracy(Location location){
        return location != null && (location.getProvider().equals(LocationManager.GPS_PROVIDER) || mLastLocation == null || mLastLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Gated on elapsed time since the last pass. For example, with a pass at t=0, a call at t=10 s
     * is skipped, and one at t=20 s proceeds unless a query is in flight, in which case calls wait
     * until t=60 s. Near the last query point with fresh data, it checks the cached list.
     * Otherwise it asks Parse for the 10 nearest geofences.
     */
    synchronized void startGeofenceTracking(final Location location) {
        KLog.d(TAG, "Enter startGeofenceTracking, location: " + location);

        // The same time is read twice, so a call at exactly 15 s runs when idle but is still
        // skipped while a query is pending.
        if(location != null && System.currentTimeMillis() - mLastTrackingTime >= 15 * 1000 && (!isQueringGeofence || System.currentTimeMillis() - mLastTrackingTime >= 60 * 1000)) {
            mLastTrackingTime = System.currentTimeMillis();

            if (location != null) {
                float [] results = new float[2];
                // results[0] receives the distance in meters between this fix and the point of the
                // last geofence query.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mLocationWhenFetchingGeofence.getLatitude(), mLocationWhenFetchingGeofence.getLongitude(), results);
                // Within 3000 m of the last query point and before the geofence data expires, the
                // cached list is enough. For example, after moving 2 km the cache is reused, while
                // after moving 4 km, or once the data is stale, a new query is made.
                if (results[0] < 3000f && !needsFetching(LAST_FETCH_GEOFENCE)) {
                    checkLocationInGeofenceList(location);
                    isQueringGeofence = false;
                } else {
                	try{
                    // Set before the query starts and cleared on every completion and failure path
                    // below.
                    isQueringGeofence = true;

                    // Send location update to Parse (and retrieve geofence data).
                    ParseGeoPoint userLocation = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                    ParseQuery<HFTRGeofence> query = ParseQuery.getQuery("HFTRGeofence");
                    // whereNear returns results ordered by distance, so the limit keeps the 10
                    // closest geofences.
                    query.whereNear("geoLocation", userLocation);
                    KLog.i(TAG, "Sending geo location to the Parse: " + location.getLatitude() + ", " + location.getLongitude());
                    query.setLimit(10);

                    query.findInBackground(new FindCallback<HFTRGeofence>() {
                        @Override
                        public void done(final List<HFTRGeofence> list, ParseException e) {
                            if(e == null) {
                                // The filtering, pinning and geofence checks run on a background
                                // thread rather than in the Parse callback.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        Log.i(TAG, "Geofence list updated");
                                        mLastGeofenceList.clear();

                                        for(HFTRGeofence g : list) {
                                            long currentTime = System.currentTimeMillis();
                                            // An end of 0 stands for no deactivation date, meaning
                                            // the geofence never expires.
                                            long end = g.getDateDeactivated() == null ? 0 : g.getDateDeactivated().getTime();

                                            // A geofence is active when activation is at or before
                                            // now and it either has no end or ends at or after
                                            // now. For example, one activated yesterday with no
                                            // end is kept, and one that ended an hour ago is
                                            // dropped.
                                            if (g.getDateActivated().getTime() <= currentTime && (end >= currentTime || end == 0)) {
                                                mLastGeofenceList.add(g);
                                                g.pinInBackground();
                                            }
                                        }

                                        // The check runs against the fresh list. The query point
                                        // is recorded afterwards, so the next fix is measured from
                                        // here.
                                        checkLocationInGeofenceList(location);
                                        mLocationWhenFetchingGeofence = location;

                                        // The geofence API receives the full result list,
                                        // including geofences that the active-time filter above
                                        // dropped.
                                        HomefronGeofenceApi.getInstance(context).retainHFTRGeofences(list);
                                        HomefronGeofenceApi.getInstance(context).updateLocation(location);

                                        // Marks the geofence data fresh, so fixes within 3 km
                                        // reuse the cached list until the update frequency
                                        // elapses.
                                        HomefrontApi.this.setLastFetch(LAST_FETCH_GEOFENCE);
                                        isQueringGeofence = false;

                                        return null;
                                    }
                                }.execute();
                            }
                            else{
                                e.printStackTrace();
                                // Clearing the flag lets the next fix after the 15 s gap retry the
                                // query.
                                isQueringGeofence = false;
                            }
                        }
                    });
                	}
                	catch(Exception e){
                		KLog.e(TAG, e);
                		isQueringGeofence = false;
                	}
                }
            }
        } else{
            KLog.d(TAG, "Skip startGeofenceTracking");
        }
    }
    
    /**
     * Calls onEnteredGeofence for every cached geofence whose center is closer than its radius
     * plus the fix accuracy, with accuracy capped at 50 m. For example, radius 100 m and accuracy
     * 80 m give a 150 m limit, so a fix 140 m away counts. Each check fires again for geofences
     * the user is still inside.
     */
    void checkLocationInGeofenceList(Location location){
        // Iterating over a copy keeps the background refresh from changing the list mid-loop.
        for(HFTRGeofence g : new ArrayList<HFTRGeofence>(mLastGeofenceList)) {
            float [] results = new float[2];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.getGeoLocation().getLatitude(), g.getGeoLocation().getLongitude(), results);

            float relaxValue = 1.0f;    // 1X of geo-fence radius
            float accuracyCeiling = 50f;
            // The accuracy cap stops a coarse fix, such as one with 1000 m accuracy, from
            // reporting geofences far away as entered.
            if (relaxValue * g.getGeoRadius() + Math.min(accuracyCeiling, location.getAccuracy()) > results[0]) {
                Log.i(TAG, "Inside geofence ID: " + g.getObjectId());
                onEnteredGeofence(g.getObjectId());
            }
        }
    }

    /**
     * Runs only when geofences are enabled, the GPS provider is on and the geofence data is stale.
     * It prefers a GPS fix younger than 60 s and falls back to the last network fix. If that is
     * also older, it requests a fresh fix, but any non-null fallback fix is still passed to
     * startGeofenceTracking below.
     */
    public void fetchGeofences() {
        // A flag of -1, meaning no choice yet, counts as disabled here.
        if (getGeofencesEnabledFlag() > 0 && isLocationServicesEnabled()) {
            if (needsFetching(LAST_FETCH_GEOFENCE)) {
                // Grab the user's last known location (if available).
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Try the last known GPS location first.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                // If for some reason there's a problem with that, try to use the last known network
                // location as a fallback.
                if (location == null || System.currentTimeMillis() - location.getTime() > 60000) {
                    // The network fix replaces the GPS one even when it is also old or null.
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    // No recent location available; request a single update.
                    if (location == null || System.currentTimeMillis() - location.getTime() > 60000) {
                        Log.d("homefront", "Single location update is requested");
                        // The requested fix arrives later through the listener, which calls
                        // startGeofenceTracking on its own.
                        requestSingleLocationUpdate();
                    }
                }

                // The fix must also pass isBetterAccuracy, so a network fallback is ignored once a
                // GPS fix has been stored.
                if (location != null && isBetterAccuracy(location)) {
                    mLastLocation = location;

                    startGeofenceTracking(location);
                    return;
                }
            }
        }
    }

    /**
     * Start time of the last processGeos run. It throttles runs to one every 5 s.
     */
    long mLastProcessGeosTime = 0;
    /**
     * True while an alert from processGeos is open. While it is true, award-less geofence messages
     * are not shown.
     */
    boolean mIsGeoPopupShowing = false;

    public void processGeos() {
        // Process geos at most once every 5 seconds.
        if (System.currentTimeMillis() - mLastProcessGeosTime >= 5000) {
            // The timestamp is written when the background task starts running, so calls made
            // before that also pass the 5 s check.
            AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Recorded on the worker thread, before the one-second wait and the
                    // processing.
                    mLastProcessGeosTime = System.currentTimeMillis();

                    CommonUtil.sleep(1000);
                    // Each pending geofence hit is handled independently. A failure in one is
                    // caught at the end of the loop body and leaves that hit pending.
                    List<GeoData> unprocessedGeofenceEvents = dataSource.getUnprocessedGeos();
                    for (GeoData geoData : unprocessedGeofenceEvents) {
                    try{
                        ParseQuery<HFTRGeofence> geofenceQuery = ParseQuery.getQuery("HFTRGeofence");
                        geofenceQuery.whereMatches("objectId", geoData.objectId);
                        geofenceQuery.include("associatedAward");

                        ParseQuery<HFTRGeofenceLocalization> localizationQuery = ParseQuery.getQuery("HFTRGeofenceLocalization");
                        localizationQuery.whereMatchesKeyInQuery("associatedGeofence", "objectId", geofenceQuery);
                        localizationQuery.whereMatches("language", getLanguage().toLowerCase());
                        localizationQuery.include("associatedGeofence");

                        // getFirst blocks and throws when no localization exists in the device
                        // language. For example, a "pt" device with no Portuguese localization
                        // leaves the hit unprocessed, and the catch below logs it.
                        HFTRGeofenceLocalization geofenceLoc = localizationQuery.getFirst();
                        HFTRGeofence geofence = geofenceLoc.getGeofence();

                        long currentTime = System.currentTimeMillis();
                        // An end of 0 again stands for no deactivation date.
                        long end = geofence.getDateDeactivated() == null ? 0 : geofence.getDateDeactivated().getTime();

                        // A hit on an inactive geofence is neither consumed nor shown, so it stays
                        // pending.
                        if (geofence.getDateActivated().getTime() <= currentTime && (end >= currentTime || end == 0)) {
                            Boolean awardState = false;
                            final HFTRAward myAward = geofence.getAward();

                            if (myAward != null) {
                                end = myAward.getDateDeactivated() == null ? 0 : myAward.getDateDeactivated().getTime();
                                // An award outside its active window skips this hit entirely,
                                // without consuming it, so it is retried once the window opens.
                                if (myAward.getDateActivated().getTime() > currentTime || (end < currentTime && end != 0)) { // award is outside its active period
                                    continue;
                                } else {
                                    // hasAward may query the server synchronously, which is
                                    // acceptable on this worker thread.
                                    awardState = hasAward(myAward.getObjectId());
                                }
                            }

                            // The first trigger of a geofence whose active award the user lacks
                            // grants that award. Only a successful grant consumes the hit and
                            // announces it.
                            if (geoData.lastNotifiedTime == 0 && myAward != null && !awardState) {
                                if (HomefrontApi.this.award(myAward)) {
                                    // Consuming after the grant means a failed save leaves the hit
                                    // pending for another try.
                                    HomefrontApi.this.dataSource.consumeGeo(geoData.objectId);
                                    HomefrontApi.this.sendNotification(geofenceLoc.getMessageNotification(), true);

                                    if (HomefrontApplication.getCurrentActivity() != null) {
                                        final Activity act = (Activity) HomefrontApplication.getCurrentActivity();
                                        final String msg = geofenceLoc.getMessageNotification();
                                        act.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                View.OnClickListener listener = new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mIsGeoPopupShowing = false;
                                                    }
                                                };
                                                mIsGeoPopupShowing = true;
                                                AlertUtil.showAlert2(act, msg, "", listener);
                                            }
                                        });
                                    }
                                }
                            } else if (myAward != null && awardState || (geoData.objectId.equals(currentBeaconGeofence))
                                    || myAward == null && !geofence.isConventionCenter()) {
                                // && binds tighter than ||. A hit is consumed when its award is
                                // already held, when this is the geofence whose beacons are being
                                // ranged, or when it has no award and is not a convention center.
                                // An award-less convention center that is not current stays
                                // pending.
                                dataSource.consumeGeo(geoData.objectId);
                            }
                            // Award-less geofences show their message unless a geofence alert is
                            // already open, and only when they are the current beacon geofence or
                            // not a convention center. A plain geofence also needs state 0. For
                            // example, a non-convention geofence without an award, with state 0
                            // and no open alert, shows its message.
                            if (myAward == null && (geoData.objectId.equals(currentBeaconGeofence) || !geofence.isConventionCenter()) && !mIsGeoPopupShowing
                                    && (geoData.state == 0 || geofence.isConventionCenter())) {
                                if(HomefrontApplication.getCurrentActivity() != null){     // if App is shown in foreground, show(display) a message at the bottom of the screen directly; otherwise, send notification instead
                                    final Activity act = (Activity)HomefrontApplication.getCurrentActivity();

                                    final String msg = geofenceLoc.getMessageNotification();
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View.OnClickListener listener = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mIsGeoPopupShowing = false;
                                                }
                                            };
                                            mIsGeoPopupShowing = true;
                                            AlertUtil.showAlert2(act, msg, "", listener);
                                        }
                                    });
                                }
                                else{
                                    HomefrontApi.this.sendNotification(geofenceLoc.getMessageNotification(), false);
                                }
                            }
                        }
                    }catch(Throwable t){new Exception(t).printStackTrace();}
                    }

                    return null;
                }
            };

            aTask.execute();
        }
    }

    /**
     * Shared between processAppEvents and processBeacons. While one of their alerts is open,
     * award-less beacon messages are held back.
     */
    boolean mIsBeanPopupShowing = false;
    /**
     * Unlike processGeos this has no time throttle, and each call starts a new background task.
     * Pending beacon hits are resolved through their localization in the device language, much as
     * geofence hits are.
     */
    public void processBeacons() {
        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Hits come from the range notifier's fireBeacon calls.
                List<BeaconData> unprocessedBeacons = dataSource.getUnprocessedBeacons();
                for (BeaconData beaconData : unprocessedBeacons) {
                    ParseQuery<HFTRBeaconLocalization> beaconQuery = ParseQuery.getQuery("HFTRBeacon");
                    beaconQuery.whereMatches("objectId", beaconData.objectId);
                    beaconQuery.include("associatedAward");

                    ParseQuery<HFTRBeaconLocalization> localizationQuery = ParseQuery.getQuery("HFTRBeaconLocalization");
                    localizationQuery.whereMatchesKeyInQuery("associatedBeacon", "objectId", beaconQuery);
                    localizationQuery.include("associatedBeacon");
                    localizationQuery.whereMatches("language", getLanguage().toLowerCase());

                    try {
                        // getFirst blocks and throws ParseException when no localization matches,
                        // which leaves this beacon hit pending.
                        HFTRBeaconLocalization beaconLocalization = localizationQuery.getFirst();
                        HFTRBeacon hftrBeacon = beaconLocalization.getBeacon();

                        // Stays false when the beacon has no award, which routes it to the message
                        // branches below.
                        Boolean awardState = false;
                        HFTRAward myAward = hftrBeacon.getAward();

                        if (myAward != null) {
                            awardState = hasAward(myAward.getObjectId());
                        }

                        // The first hit on a beacon whose award the user lacks grants it. The hit
                        // is consumed only when the grant is saved.
                        if (beaconData.lastNotifiedTime == 0 && myAward != null && !awardState) {
                            if (HomefrontApi.this.award(hftrBeacon.getAward())) {
                                // Consumption is keyed by the beacon's object id, which matches
                                // the id fireBeacon recorded.
                                HomefrontApi.this.dataSource.consumeBeacon(hftrBeacon.getObjectId());
                                HomefrontApi.this.sendNotification(beaconLocalization.getMessageNotification(), true);

                                if (HomefrontApplication.getCurrentActivity() != null) {
                                    final Activity act = (Activity) HomefrontApplication.getCurrentActivity();
                                    final String msg = beaconLocalization.getMessageNotification();
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View.OnClickListener listener = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mIsBeanPopupShowing = false;
                                                }
                                            };
                                            mIsBeanPopupShowing = true;
                                            AlertUtil.showAlert2(act, msg, "", listener);
                                        }
                                    });
                                }
                            }
                        } else if (myAward != null && awardState || currentActiveBeacons.get(beaconData.objectId) != null) {
                            // A hit is consumed when its award is already held or when the beacon
                            // is in range on the current pass.
                            dataSource.consumeBeacon(hftrBeacon.getObjectId());
                        }
                        // Award-less beacons in range on the latest ranging pass show their
                        // message when no beacon or app-event alert is open. Otherwise the hit is
                        // consumed quietly.
                        if (myAward == null && currentActiveBeacons.get(beaconData.objectId) != null && !mIsBeanPopupShowing) {
                                if(HomefrontApplication.getCurrentActivity() != null){     // if App is shown in foreground, show(display) a message at the bottom of the screen directly; otherwise, send notification instead
                                    final Activity act = (Activity)HomefrontApplication.getCurrentActivity();

                                    final String msg = beaconLocalization.getMessageNotification();
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View.OnClickListener listener = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mIsBeanPopupShowing = false;
                                                }
                                            };
                                            mIsBeanPopupShowing = true;
                                            AlertUtil.showAlert2(act, msg, "", listener);
                                        }
                                    });
                                }
                                else{
                                    HomefrontApi.this.sendNotification(beaconLocalization.getMessageNotification(), false);
                                }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } // end-for

                return null;
            }
        };

        aTask.execute();
    }

    /*
     * Call this when a geofence event is fired.
     */
    public void onEnteredGeofence(final String id) {
        // The hit is recorded before anything else, so processGeos can pick it up even if the
        // lookup below fails.
        dataSource.fireGeo(id);

        // Logged-out users get the zone notification once. The preference flag keeps it from
        // repeating on later entries.
        if (!isLoggedIn() && !preferences.getBoolean("has-received-zone-message", false)) {
            preferences.edit().putBoolean("has-received-zone-message", true).commit();
            sendNotification(context.getString(R.string.you_have_crossed), false);
        }

        // A geofence other than the current beacon geofence is looked up in the background.
        // Convention centers start beacon ranging, and other active geofences go straight to
        // processGeos. Re-entering the current beacon geofence only reprocesses hits.
        if (!id.equals(currentBeaconGeofence)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ParseQuery<HFTRGeofence> geofenceQuery = ParseQuery.getQuery("HFTRGeofence");
                    geofenceQuery.whereMatches("objectId", id);
                    HFTRGeofence geofence;
                    try {
                        geofence = geofenceQuery.getFirst();
                        long currentTime = System.currentTimeMillis();
                        long end = geofence.getDateDeactivated() == null ? 0 : geofence.getDateDeactivated().getTime();

                        if (geofence.getDateActivated().getTime() <= currentTime && (end >= currentTime || end == 0)) {
                            // Pinned synchronously on this worker thread, so onExitedGeofence can
                            // later read it from the local pin store.
                            geofence.pin();
                            // The type is trimmed before comparing, so stray whitespace in the
                            // stored value still matches.
                            if ("ConventionCenter".equals(geofence.getType().trim())) {
                                startListenForBeaconsInGeofence(id);
                            } else {
                                processGeos();
                            }
                        } else {
                            Log.i(TAG, "Time-wise invalid geofence: " + geofence.getGeoLocation());
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        } else {
            processGeos();
        }
    }

    /**
     * Looks the geofence up only in the local pin store, so it works for geofences pinned on
     * entry. It stops beacon ranging for convention centers and unpins the geofence. Any failure,
     * including an unknown id, is only logged.
     */
    public void onExitedGeofence(String id) {
        try {
            ParseQuery<HFTRGeofence> geofenceQuery = ParseQuery.getQuery("HFTRGeofence");
            geofenceQuery.whereMatches("objectId", id);

            // Reading from the pin store needs no network and is synchronous on the calling
            // thread.
            HFTRGeofence geofence = geofenceQuery.fromPin().getFirst();
            if ("ConventionCenter".equals(geofence.getType().trim())) {
                stopListeningForBeaconsInGeofence(id);
            }

            // Unpinning happens after the beacon stop is requested, for convention centers and
            // other geofences alike.
            geofence.unpinInBackground();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Checks the local award cache first. On a miss, it asks Parse (or the pin store when offline)
     * whether the current user has an earned-award record for this award, and caches a positive
     * answer. A ParseException gives false.
     */
    public boolean hasAward(String awardId) {
        // Starts as true, so a cached award returns true without any query.
        boolean hasAward = true;

        try {
            if (!dataSource.hasAward(awardId)) {
                ParseQuery<HFTRUserEarnedAward> query = ParseQuery.getQuery("HFTRUserEarnedAward");
                ParseQuery<HFTRAward> awardQuery = ParseQuery.getQuery("HFTRAward");
                awardQuery.whereMatches("objectId", awardId);

                query = query.whereMatchesKeyInQuery("associatedAward", "objectId", awardQuery);
                query = query.whereEqualTo("associatedUser", getUser());
                // Offline, only records pinned earlier can be found, so an award earned elsewhere
                // may report false.
                if (!this.isNetworkAvailable()) {
                    query.fromPin();
                }

                // find blocks the calling thread until the query completes.
                hasAward = !query.find().isEmpty();
                if (hasAward) {
                    dataSource.addAward(awardId);
                }
            }
        } catch (ParseException e) {
            // A failed query counts as not held, so callers may attempt the grant again.
            hasAward = false;
            Log.e("GEO", e.getLocalizedMessage());
        }

        return hasAward;
    }

    //////////////////////////////////////////////////////////////////////////////
    List<HFTRAwardLocalization> mUserEarnedAwards = Collections.synchronizedList(new ArrayList<HFTRAwardLocalization>());
    /**
     * Set when the earned-date query finishes. updateMyAwards publishes only once this flag and
     * mUseLocalizedQueryFinished are both true.
     */
    boolean mEarnedDateQueryFinished = false;
    boolean mUseLocalizedQueryFinished = false;
    /**
     * Raw earned-award records. Their creation times become the earned dates on the localized
     * list.
     */
    List<HFTRUserEarnedAward> mUserEarnedAwardsWithEarnedTime = new ArrayList<HFTRUserEarnedAward>();

    /**
     * Returns false without querying while the last fetch is fresh. Otherwise it resets both
     * completion flags and starts two background queries: localized earned awards and earned-award
     * records. Whichever finishes second triggers publication, and the method returns true.
     */
    public boolean fetchMyAwards(){
        boolean rtn = false;

        // only fetch(Query) again once the configured update frequency has passed since the previous successful query
        if(needsFetching(LAST_FETCH_MY_AWARDS)) {   // needsFetching uses the ParseConfig => HomefrontConfig
            // Create a 'join' query against the two classes for user-
            // related awards.
            ParseQuery<HFTRAwardLocalization> localizationParseQuery = ParseQuery.getQuery("HFTRAwardLocalization");
            localizationParseQuery.whereMatches("language", getLanguage().toLowerCase());

            ParseQuery<HFTRUserEarnedAward> userEarnedAwardQuery = ParseQuery.getQuery("HFTRUserEarnedAward");
            userEarnedAwardQuery.include("associatedAward");
            userEarnedAwardQuery.whereEqualTo("associatedUser", getUser());

            // Matches a localization's associatedAward against the associatedAward pointers of the
            // user's earned records, joining localizations to earned awards.
            localizationParseQuery.whereMatchesKeyInQuery("associatedAward", "associatedAward", userEarnedAwardQuery);

            // Both flags are reset before the queries start, so a stale true from an earlier fetch
            // cannot trigger publication early.
            mUseLocalizedQueryFinished = false;
            mEarnedDateQueryFinished = false;
            // Offline, the localized query reads only objects pinned by earlier fetches.
            if(!this.isNetworkAvailable()) {
                localizationParseQuery.fromPin();
            }
            localizationParseQuery.findInBackground(new FindCallback<HFTRAwardLocalization>() {
                public void done(List<HFTRAwardLocalization> localList, ParseException e) {
                    try {
                        if (localList != null) {

                            for (HFTRAwardLocalization award : localList) {
                                // fetchIfNeeded blocks inside the callback. Any exception jumps to
                                // the catch, which posts an error event and leaves the flag false.
                                award.fetchIfNeeded();
                                award.pinInBackground();

                                award.getAward().fetchIfNeeded();
                                award.getAward().pinInBackground();
                            }

                            // Marks the data fresh before publishing, so calls during the update
                            // frequency window do not refetch.
                            setLastFetch(LAST_FETCH_MY_AWARDS);
                            Log.d(TAG, "User earned award count: " + localList.size());
                            mUserEarnedAwards.clear();
                            mUserEarnedAwards.addAll(localList);
                            mUseLocalizedQueryFinished = true;

                            updateMyAwards();
                        } else {
                            EventBus.getDefault().post(new UserEarnedAwardsUpdateEvent(e));
                        }
                    } catch (Exception ex) {
                        EventBus.getDefault().post(new UserEarnedAwardsUpdateEvent(ex));
                    }
                }
            });

            // The earned-records query object is shared with the join above. queryAwardEarnedDate
            // switches it to the pin store when offline.
            queryAwardEarnedDate(userEarnedAwardQuery);
            rtn = true;
        }

        return rtn;
    }

    /**
     * Synchronized, so the two query callbacks cannot publish at the same time. Each localization
     * takes the creation time of the first earned record with the same award id. For example, two
     * records for one award use the first in list order. It then posts the earned list and, when
     * available awards are known, the not-earned list.
     */
    synchronized void updateMyAwards(){
        if(mEarnedDateQueryFinished && mUseLocalizedQueryFinished){
            for (HFTRAwardLocalization aLoc : mUserEarnedAwards){
                for (HFTRUserEarnedAward award : mUserEarnedAwardsWithEarnedTime){

                    // Records or localizations without an award pointer are skipped, and their
                    // earned date stays unset.
                    if(aLoc.getAward() != null && award.getAward() != null && award.getAward().getObjectId().equals(aLoc.getAward().getObjectId())){
                        aLoc.setAwardEarnedDate(award.getCreatedAt());
                        break;
                    }
                }
            }
            // The same synchronized list object is posted each time, after being refilled.
            EventBus.getDefault().post(new UserEarnedAwardsUpdateEvent(mUserEarnedAwards));

            // Available awards may not have been loaded yet. In that case only the earned list is
            // published.
            if(mAvailableAwards != null && !mAvailableAwards.isEmpty()) {
                EventBus.getDefault().post(new AvailAwardsUpdateEvent(getNotEarnedAwards()));
            }
        }
    }

    /**
     * Runs the earned-records query and stores the records, then marks its half done and tries to
     * publish. A null result posts an error event, while exceptions are only logged.
     */
    void queryAwardEarnedDate(ParseQuery<HFTRUserEarnedAward> userEarnedAwardQuery){
        if(!this.isNetworkAvailable()) {
            userEarnedAwardQuery.fromPin();
        }
        userEarnedAwardQuery.findInBackground(new FindCallback<HFTRUserEarnedAward>() {
            public void done(List<HFTRUserEarnedAward> localList, ParseException e) {
                try {
                    if (localList != null) {

                        for (HFTRUserEarnedAward award : localList) {
                            award.fetchIfNeeded();
                            award.pinInBackground();

                            if (award.getAward() != null) {
                                award.getAward().fetchIfNeeded();
                                award.getAward().pinInBackground();
                            }
                        }

                        Log.d(TAG, "Got award earned date");
                        mUserEarnedAwardsWithEarnedTime.clear();
                        mUserEarnedAwardsWithEarnedTime.addAll(localList);
                        mEarnedDateQueryFinished = true;

                        updateMyAwards();

                    } else {
                        EventBus.getDefault().post(new UserEarnedAwardsUpdateEvent(e));
                    }

                } catch (Exception e2) {
                    // Exceptions here are only logged. mEarnedDateQueryFinished then stays false
                    // and nothing is published.
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns mAvailableAwards itself, possibly null, unless both lists are non-empty and a user
     * is logged in. Then it returns a new list without the earned ones. For example, available A,
     * B and C with earned B give A and C.
     */
    public List<HFTRAwardLocalization> getNotEarnedAwards(){
        List<HFTRAwardLocalization> rtn = mAvailableAwards;
        // A logged-out user or empty earned list yields every available award.
        if(!mUserEarnedAwards.isEmpty() && mAvailableAwards != null && !mAvailableAwards.isEmpty() && isLoggedIn()){
            // Building a fresh list leaves mAvailableAwards unchanged for the next call.
            rtn = Collections.synchronizedList(new ArrayList<HFTRAwardLocalization>());

            for(HFTRAwardLocalization award : mAvailableAwards){
                boolean gotAward = false;

                for(HFTRAwardLocalization earnedAward : mUserEarnedAwards){
                    if(earnedAward.getAward().getObjectId().equals(award.getAward().getObjectId())){
                        gotAward = true;
                        break;
                    }
                }

                if(!gotAward){
                    rtn.add(award);
                }
            }
        }

        return rtn;
    }

    // Available awards, filled by fetchAwards().
    List<HFTRAwardLocalization> mAvailableAwards = null;

    /**
     * When no earned awards are cached, it first starts fetchMyAwards for a logged-in user. While
     * the data is stale, it then loads localizations in the device language for awards active
     * today, sorts them newest activation first, stores them in mAvailableAwards and posts the
     * not-earned subset.
     */
    public void fetchAwards() {
        // The pause only happens when fetchMyAwards actually started its queries.
        if(mUserEarnedAwards.isEmpty() && isLoggedIn()){
            if(fetchMyAwards()){
                CommonUtil.sleep(300);  //Make sure fetchMyAwards() ran
            }
        }

        // The all-awards timestamp is separate from the earned-awards one, so each list refreshes
        // on its own schedule.
        if(needsFetching(LAST_FETCH_ALL_AWARDS)) {  // needsFetching uses the ParseConfig => HomefrontConfig
            Date today = new Date();
            ParseQuery<HFTRAward> awardQuery1 = ParseQuery.getQuery("HFTRAward");
            // Both branches need activation before now. The first also needs a future deactivation
            // date, and the second needs none.
            awardQuery1.whereLessThan("dateActivated", today);
            awardQuery1.whereGreaterThan("dateDeactivated", today);

            ParseQuery<HFTRAward> awardQuery2 = ParseQuery.getQuery("HFTRAward");
            awardQuery2.whereLessThan("dateActivated", today);
            awardQuery2.whereDoesNotExist("dateDeactivated");

            // or query to workaround previous two cases within one parse query
            List<ParseQuery<HFTRAward>> awardQueryList = new ArrayList<ParseQuery<HFTRAward>>();
            awardQueryList.add(awardQuery1);
            awardQueryList.add(awardQuery2);
            // OR combines the two branches. For example, an award activated last month with no
            // deactivation date matches the second, and one ending next week matches the first.
            ParseQuery<HFTRAward> awardQuery = ParseQuery.or(awardQueryList);
            awardQuery.orderByAscending("dateActivated");
            
            ParseQuery<HFTRAwardLocalization> localizationQuery = ParseQuery.getQuery("HFTRAwardLocalization");
            localizationQuery.whereMatches("language", getLanguage().toLowerCase());
            localizationQuery.whereMatchesKeyInQuery("associatedAward", "objectId", awardQuery);
            localizationQuery.include("HFTRAward");
            if(!this.isNetworkAvailable()) {
                localizationQuery.fromPin();
            }

            // Sorts newest activation first. Two localizations activated on the same day are
            // ordered by objectId, so A before B when A's id sorts first. Entries with the same
            // objectId collapse into one.
            final SortedSet<HFTRAwardLocalization> sorted = new TreeSet<HFTRAwardLocalization>(new Comparator<HFTRAwardLocalization>() {
                @Override
                public int compare(HFTRAwardLocalization lhs, HFTRAwardLocalization rhs) {
                    // Reversed operands give descending order. For example, an award activated in
                    // March comes before one activated in January.
                    int newestFirst = rhs.getAward().getDateActivated().compareTo(lhs.getAward().getDateActivated());
                    // Awards activated at the same time are all kept.
                    return newestFirst != 0 ? newestFirst : lhs.getObjectId().compareTo(rhs.getObjectId());
                }
            });
            
            localizationQuery.findInBackground(new FindCallback<HFTRAwardLocalization>() {
                public void done(List<HFTRAwardLocalization> list, ParseException e) {
                    try {
                        if (list != null) {
                            System.out.println("FOUND AWARDS: " + list.size());
                            for (HFTRAwardLocalization award : list) {
                                award.fetchIfNeeded();
                                // Pins synchronously inside the callback, so the award is stored
                                // locally before the list is published.
                                award.pin();
                                award.getAward().fetchIfNeeded();
                                award.getAward().pinInBackground();

                                sorted.add(award);
                            }
                            // The query's list is rewritten in sorted order before being copied
                            // into mAvailableAwards.
                            list.clear();
                            list.addAll(sorted);
                            // Marked fresh only after the whole list is pinned and sorted. Any
                            // exception before this point leaves it stale for the next call.
                            HomefrontApi.this.setLastFetch(LAST_FETCH_ALL_AWARDS);

                            if(mAvailableAwards == null){
                                mAvailableAwards = Collections.synchronizedList(new ArrayList<HFTRAwardLocalization>());
                            }

                            mAvailableAwards.clear();
                            mAvailableAwards.addAll(list);
                            // Subscribers receive the available awards with the user's earned ones
                            // filtered out.
                            EventBus.getDefault().post(new AvailAwardsUpdateEvent(HomefrontApi.this.getNotEarnedAwards()));
                        } else {
                            EventBus.getDefault().post(new AvailAwardsUpdateEvent(e));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Identifies a beacon by lowercase UUID plus major and minor strings. The two constructors let
     * a stored Parse beacon and a ranged library beacon produce equal keys, so ranged beacons can
     * be looked up in beaconMap.
     */
    public class BeaconKey {
        public String uuid;
        public String versionMajor;
        public String versionMinor;

        public BeaconKey(HFTRBeacon beacon) {
            // UUIDs are lowercased on both sides, so case differences between stored and ranged
            // values still match.
            uuid = beacon.getUuid().toLowerCase();
            versionMajor = beacon.getFieldMajorVersion();
            versionMinor = beacon.getFieldMinorVersion();
        }

        public BeaconKey(Beacon beacon) {
            uuid = beacon.getId1().toUuidString().toLowerCase();
            // For keys to match, these strings must equal the stored major and minor fields
            // exactly.
            versionMajor = beacon.getId2().toString();
            versionMinor = beacon.getId3().toString();
        }

        @Override
        public int hashCode() {
            // XOR of the three field hashes is consistent with equals, since equal keys have equal
            // fields.
            return uuid.hashCode() ^ versionMajor.hashCode() ^ versionMinor.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            // Assumes the argument is a BeaconKey. The maps here only compare BeaconKeys.
            BeaconKey other = (BeaconKey) object;
            return uuid.equals(other.uuid)
                    && versionMajor.equals(other.versionMajor)
                    && versionMinor.equals(other.versionMinor);
        }
    }

    /**
     * Binding is asynchronous. Ranging actually starts in
     * HomefrontBeaconConsumer.onBeaconServiceConnect.
     */
    public void startListenForBeacons() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        beaconManager.bind(beaconConsumer);
        // In the background, a scan lasts 1100 ms and scans are spaced 30000 ms apart, trading
        // detection speed for battery.
        beaconManager.setBackgroundScanPeriod(1100);
        beaconManager.setBackgroundBetweenScanPeriod(30000);
        Log.i("BEACON", "BEACON service started");
    }

    /**
     * Unbinding the consumer ends its ranging callbacks. startListenForBeacons can rebind it
     * later.
     */
    public void stopListenForBeacons() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        beaconManager.unbind(beaconConsumer);
    }

    /**
     * Returns false when nobody is logged in or when saving fails. On success it saves an
     * earned-award record for the current user, caches the award id locally, and returns true. The
     * save blocks the calling thread.
     */
    public boolean award(HFTRAward award) {
        boolean success = false;

        if (isLoggedIn()) {
            try {
                HFTRUserEarnedAward userAward = new HFTRUserEarnedAward();
                userAward.setAward(award);
                userAward.setUser(getUser());
                userAward.save();

                // The local cache lets hasAward answer true later without a server query.
                dataSource.addAward(award.getObjectId());

                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return success;
    }

    /**
     * The SharingContentEvent is posted before the app event is recorded and processed.
     */
    public void fireSharingContentEvent() {
        AppEventData event = dataSource.getAppEvent("SHARE_CONTENT");
        // A null event means SHARE_CONTENT was never recorded. state 0 means it is recorded but
        // not yet processed.
        if (event == null || event.state == 0) {
            // Only fire if this app event hasn't been processed yet.
            EventBus.getDefault().post(new SharingContentEvent());
            this.fireAppEvent("SHARE_CONTENT");
        }
    }

    /**
     * Same pattern as sharing, but the event type comes from the VideoEvent, so each video type is
     * gated separately.
     */
    public void fireVideoViewingEvent(VideoEvent ve) {
        AppEventData event = dataSource.getAppEvent(ve.mType);
        // Any other state means the event has already been processed, and nothing is posted or
        // recorded.
        if (event == null || event.state == 0) {
            // Only fire if this app event hasn't been processed yet.
            EventBus.getDefault().post(ve);
            this.fireAppEvent(ve.mType);
        }
    }

    /**
     * 0 counts as never fetched. fetchConfigIfNeeded also resets it to 0 after a failed fetch.
     */
    private long configLastFetchedTime = 0;

    // Tracks some of the configuration data's last fetch times
    // per activity.
    private Map<String, Long> lastFetchTimeMap = new HashMap<>();
    /**
     * A stored 0 makes needsFetching return true, so the next call for that key refetches.
     */
    public void clearLastFetch(String key) {
        lastFetchTimeMap.put(key, 0l);
    }
    public void setLastFetch(String key) {
        lastFetchTimeMap.put(key, new Long(System.currentTimeMillis()));
    }

    /**
     * Returns true when the key has no timestamp or a timestamp of 0. Otherwise it compares
     * elapsed time with the config's update frequency in minutes. For example, a frequency of 5
     * gives 300000 ms, so data fetched 4 min ago gives false and data fetched 6 min ago gives
     * true.
     */
    public boolean needsFetching(String key) {
        boolean rtn = true;

        // Grab user stored value, if it exists.
        Long last = lastFetchTimeMap.get(key);
        // This early return happens before the config is touched, so first fetches work even while
        // config is null.
        if(last == null || last == 0){
            return true;
        }

        long delta = (System.currentTimeMillis() - last);
        // The minutes-to-milliseconds conversion is done in long arithmetic after the cast, so
        // large frequencies do not overflow int.
        long updateFrq = (long) getHomefrontConfig().getUpdateFrequency() * 60 * 1000;
        if(delta <= updateFrq){
            rtn = false;
        }

        return rtn;
    }

    /**
     * Only the GPS provider is checked. A device with just network location on reports false, and
     * fetchGeofences then does nothing.
     */
    public boolean isLocationServicesEnabled() {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Refreshes the current user in the background, at most once every
     * 10 seconds, and posts a UserInfoEvent.
     */
    public void fetchUser() {
        // Each call starts a new thread. The 10 s check runs inside it, against the time of the
        // last successful refresh.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // For example, a refresh at t=0 makes calls before t=10 s skip, and the first
                    // call after that refreshes again.
                    if (System.currentTimeMillis() - mUserLastFetchTime > 10 * 1000) {
                        ParseUser u = ParseUser.getCurrentUser();
                        if (u != null) {
                            u.fetch();
                            UserInfoEvent event = new UserInfoEvent((HomefrontUser) ParseUser.getCurrentUser());
                            EventBus.getDefault().post(event);

                            // The timestamp is updated only after a successful fetch, so a failed
                            // fetch leaves the next call free to retry.
                            mUserLastFetchTime = System.currentTimeMillis();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }

    /**
     * Adapts the beacon library's consumer interface to the stored context. Once the service
     * connects, it installs a monitor notifier that only logs and a range notifier that records
     * beacon hits, then starts ranging every beacon.
     */
    public class HomefrontBeaconConsumer implements BeaconConsumer {
        /**
         * Start of the last handled ranging pass. Passes arriving within 10 s of it are ignored.
         */
        long mBeaconLastUpdateTime = 0;

        @Override
        public void onBeaconServiceConnect() {
            Log.i("BEACON", "BEACON service connected");
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
            beaconManager.setMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(Region region) {
                    Log.i("BEACON", "I just saw an beacon for the first time!: " + region.getUniqueId());
                }

                @Override
                public void didExitRegion(Region region) {
                    Log.i("BEACON", "I no longer see an beacon" + region.getUniqueId());
                }

                @Override
                public void didDetermineStateForRegion(int state, Region region) {
                    Log.i("BEACON", "I have just switched from seeing/not seeing beacons: " + state);
                }
            });

            beaconManager.setRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    // At most once every 10 seconds.
                    if (System.currentTimeMillis() - mBeaconLastUpdateTime >= 10 * 1000) {
                        // Set before processing, so even a pass that finds nothing blocks the next
                        // 10 s.
                        mBeaconLastUpdateTime = System.currentTimeMillis();

                        boolean update = false;
                        // Cleared each pass, so currentActiveBeacons reflects only the beacons in
                        // range on this scan.
                        HomefrontApi.this.currentActiveBeacons.clear();

                        for (Beacon b : beacons) {
                            BeaconKey bKey = new BeaconKey(b);
                            HFTRBeacon hftrBeacon = beaconMap.get(bKey);
                            if (hftrBeacon != null) {
                                // A beacon with a recorded hit is dropped from beaconMap if it has
                                // an award, so it is not checked again. An award-less one is only
                                // marked active when it is in range.
                                if (dataSource.hasBeacon(hftrBeacon.getObjectId())) {   //TODO: applied task, remove it from the search list?
                                    if(hftrBeacon.getAward() != null){
                                        beaconMap.remove(bKey);
                                    } else {
                                        // Ranged distance is compared with the beacon's configured
                                        // radius. Only closer beacons count as active.
                                        if(b.getDistance() < hftrBeacon.getRadius()){
                                            HomefrontApi.this.currentActiveBeacons.put(hftrBeacon.getObjectId(), true);
                                        }
                                    }
                                } else {
                                    try {
                                        if (b.getDistance() < hftrBeacon.getRadius()) { // If current distance is less than the radius specified
                                            // The first in-range sighting records a hit in
                                            // DataSource and sets update, so the full update()
                                            // pass runs after the loop.
                                            dataSource.fireBeacon(hftrBeacon.getObjectId());
                                            HomefrontApi.this.currentActiveBeacons.put(hftrBeacon.getObjectId(), true);
                                            update = true;
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }

                            Log.i("BEACON", "found beacon: " + b.getId1().toUuidString());
                        }//end for each beacon

                        // New hits run update(), which also needs the network. Otherwise, if only
                        // known award-less beacons are in range, processBeacons runs alone to show
                        // their messages.
                        if (update) {
                            HomefrontApi.this.update();
                        } else if(!HomefrontApi.this.currentActiveBeacons.isEmpty()) {
                            HomefrontApi.this.processBeacons();
                        }
                    }
                }
            });

            try {
                Region beaconRegion;
                // Null identifiers act as wildcards, so this region matches every beacon.
                // Filtering happens through beaconMap lookups.
                beaconRegion = new Region("myRangingUniqueId", null, null, null);
                beaconManager.startRangingBeaconsInRegion(beaconRegion);
            } catch (RemoteException e) {
                Log.e("BEACON", "error", e);
            }
        }

        @Override
        public Context getApplicationContext() {
            // Returns the context stored by the singleton, so binding and unbinding go through
            // that same context.
            return context;
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            Log.i("BEACON", " UNBIND Beacon service");
            // Binding and unbinding are passed straight to the stored context, so both calls act
            // on the same context.
            getApplicationContext().unbindService(connection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int i) {
            Log.i("BEACON", " bind SERVICE");
            return getApplicationContext().bindService(intent, connection, i);
        }
    }
}
