package com.syvoria.unica;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.syvoria.almaroma.R;
import com.syvoria.common.CommonUtils;
import com.syvoria.common.ReverseChronometer;
import com.syvoria.common.SlidingTabLayout;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.dorrifen.AuthRequest;
import net.dorrifen.ErrorResponse;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every fragment's listener interface, so each fragment calls back into this one
 * activity for navigation, progress dialogs, messages and connection control. Several fragment
 * fields are public and can be reached directly through the activity instance.
 */
public class MainActivity extends AppCompatActivity
    implements
        HomeFragment.OnHomeEventListener,
        SmsFragment.OnSmsButtonListener,
        DeviceSettingsFragment.OnDeviceEventListener,
        DeviceListFragment.DeviceListener,
        AnomaliesFragment.AnomaliesListener,
        MemAlarmFragment.OnMemAlarmEventListener,
        AlarmAreaFragment.OnAlarmAreaListener,
        InfoAlarmedZoneFragment.OnInfoAlarmedListener,
        HistoryEventFragment.OnHisEventListener,
        ForceInsFragment.ForceInsListener,
        AddPhotoButtonFragment.OnAddPhotoListener,
        AddHomeSmsButtonFragment.OnHomeSmsButtonListener,
        AddOutSmsButtonFragment.OnOutSmsButtonListener,
        PhotoFragment.PhotoListener,
        ConnectionTaskFragment.TaskCallbacks,
        UsersListFragment.UserSelectListener,
        UserDetailFragment.UserDetailListener,
        MqttClientManager.MqttListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        OutputListFragment.OnOutputListListener,
        EvProgListFragment.OnEvProgListListener,
        MotorsFragment.MotorListener,
        SmokeGenListFragment.ConnectionStatusHolder,
        ManageFragment.ManageListener,
        ZonesFragment.OnZonesListListener,
        UtilityFragment.OnUtilityListener,
        CamerasFragment.CamerasListener,
        CameraLiveFragment.OnCameraLiveListener,
        PhotoListFragment.PhotoListListener

{
    /**
     * Fragment tags passed to FragmentTransaction.replace/add; restoreFragments finds fragments
     * again by these same strings after recreation, so a tag changed in one place and not the
     * other leaves the field null and makes navigateTo build a second instance.
     */
    private static final String UTILITY_ATTR = "utilityFragment";
    private static final String BUTTON1_ADD_FRAG_ATTR = "addPhotoSmsButtonFragment";
    private static final String BUTTON2_ADD_FRAG_ATTR = "addHomeSmsButtonFragment";
    private static final String BUTTON3_ADD_FRAG_ATTR = "addOutSmsButtonFragment";
    private static final String PHOTO_FRAG_ATTR = "photoFrag";

    private static final String ANOM_FRAG_ATTR = "anomFrag";
    private static final String DEVICE_FRAG_ATTR = "deviceFrag";
    private static final String SETUP_FRAG_ATTR = "setupFrag";
    private static final String HOME_FRAG_ATTR = "homeFrag";
    private static final String HOME_SMS_FRAG_ATTR = "homeSmsFrag";
    private static final String EMPTY_FRAG_ATTR = "emptyFrag";
    private static final String HL_FRAG_ATTR = "hlFragment";
    private static final String USERLIST_FRAG_ATTR = "userListFragment";
    private static final String USERDETAIL_FRAG_ATTR = "userDetailFragment";
    private static final String INFOALARMED_FRAG_ATTR = "infoAlarmedFrag";
    private static final String MEMALARM_FRAG_ATTR = "memAlarmFrag";
    private static final String MEMALARMAREA_FRAG_ATTR = "memAlarmAreaFrag";
    private static final String HISTORYEVENT_FRAG_ATTR = "historyEventFrag";
    private static final String FORCEINS_FRAG_ATTR = "forceInsFrag";

    /**
     * These tags are used when adding fragments but restoreFragments never looks them up, so after
     * recreation the matching fields start null and navigateTo creates new fragments on first use.
     */
    private static final String OUTPUT_FRAG_ATTR = "outputsListFragment";
    private static final String EV_PROG_FRAG_ATTR = "evProgListFragment";
    private static final String SMOKE_GEN_FRAG_ATTR = "smokeGenListFragment";

    private static final String GSM_FRAG_ATTR = "gsmFragment";
    private static final String ZONES_FRAG_ATTR = "zonesListFragment";
    private static final String MOTORS_FRAG_ATTR = "motorsListFragment";

    private static final String MANAGE_FRAG_ATTR = "quickActionsFragment";

    private static final String CAMERAS_FRAG_ATTR = "camerasFragment";
    private static final String CAMERA_LIVE_FRAG_ATTR = "cameraLiveFragment";

    /**
     * Used as the default for preference reads and to blank stored values; lengths are compared
     * against it, so a missing key and an empty value act the same.
     */
    private static final String EMPTY_STR = "";


    /**
     * Cached fragment instances: each navigateTo case creates its fragment the first time and
     * reuses the same object on later visits, so state a fragment keeps in fields survives between
     * visits within one activity instance.
     */
    public AnomaliesFragment anomaliesFragment;
    public InfoAlarmedZoneFragment infoAlarmedZoneFragment;
    private MemAlarmFragment memAlarmFragment;
    public AlarmAreaFragment memAlarmAreaFragment;
    private HistoryEventFragment historyEventFragment;
    public OutputListFragment outputsListFragment;
    private EvProgListFragment evProgListFragment;
    private MotorsFragment motorsListFragment;
    private VigilSettingsFragment editVigilFragment;
    private SmokeGenListFragment smokeGenListFragment;
    private GsmFragment gsmFragment;
    public UtilityFragment utilityFragment;
    public ZonesFragment zonesListFragment;
    public PhotoFragment photoFragment;
    private ManageFragment quickActionsFragment;
    private CamerasFragment camerasFragment;
    private CameraLiveFragment cameraLiveFragment;
    public ForceInsFragment forceInsFragment;
    public ConnectionTaskFragment taskFragment;
    public AddPhotoButtonFragment addPhotoButtonFragment;
    public AddHomeSmsButtonFragment addHomeSmsButtonFragment;
    public AddOutSmsButtonFragment addOutSmsButtonFragment;
    private UsersListFragment userListFragment;
    public UserDetailFragment userDetailFragment;
    public PhotoListFragment photoListFragment;

    static {
        // The static initializer loads the native library as soon as this class is loaded, before
        // onCreate or any other method here runs; if the library is missing, class loading fails
        // and the activity cannot start.
        System.loadLibrary("UnicaProt");
    }

    /**
     * Looked up in onCreate from the framework fragment manager, not the support one;
     * onBackPressed and onNewIntent call selectItem on it to switch sections.
     */
    private NavigationDrawerFragment navigationDrawer;
    private ScreenStateReceiver screenReceiver;
    /**
     * Created in onCreate on the main thread; exitRunnable, timeoutRunnable and the toasts in
     * showMessage and closeTunnel are posted to it, so every method that uses it must run after
     * onCreate.
     */
    private Handler handler;

    /**
     * Created lazily by createCloudClient the first time any cloud request is needed; every send
     * path checks for null again because createCloudClient is the only place that assigns it.
     */
    private MqttClientManager cloudClient;
    private BroadcastReceiver notificationReceiver;
    /**
     * Set by onNewIntent for a "reload_list" action; the next showHeadlines call only refreshes
     * the existing list and clears the flag instead of adding fragments.
     */
    private boolean reloadList;
    /**
     * Absolute end time in milliseconds taken from the "current_time_value" extra;
     * onCreateOptionsMenu subtracts System.currentTimeMillis() to get the time left.
     */
    private long countDownEnd;

    public DeviceListFragment headlinesFragment;
    private DeviceSettingsFragment deviceFragment;
    private SetupPreferenceFragment setupFragment;
    private StubFragment notificationsFragment;
    private BaseFragment aboutFragment;
    public HomeFragment homeFragment;
    private SmsFragment homeSmsFragment;
    private EmptyFragment emptyFragment;

    /**
     * Slot index waiting to be opened after login or after a connection attempt ends; -1 means
     * none, and every path that opens it resets it to -1.
     */
    private int pendingDeviceIndex;
    private boolean loggedIn;
    private boolean autoLogin;
    /**
     * Count of status bar notifications seen by clearNotifications; onNewIntent decrements it once
     * per intent while it is above zero and runs autoConnect when it reaches zero.
     */
    private int activeNotifications;
    private boolean loginStarted;
    /**
     * Notification id used by handleIntent to repost an on-demand notification when the user is
     * not logged in; onCreate sets it to 2.
     */
    private int repostNotificationId;
    /**
     * Holds the countdown parsed from a notification, reusing DeviceData fields: notes holds the
     * event time, user the source, phoneNumber the intro, ip the body, token the notification id,
     * and communication, deviceName, location and model the ID, IP, PO and CP values.
     * startCountDown reads them back in the same mapping.
     */
    private DeviceData countDownInfo;
    /**
     * True when the home screen is the root of the current device session; onBackPressed uses it
     * to choose between leaving the device and just going back to the first tab.
     */
    private boolean inHome;

    private SharedPreferences devicePrefs;

    private ProgressDialog progressDialog;


    /**
     * Finishes the activity; removeCallbacks(this) first drops any further posts of this same
     * runnable still queued on the handler.
     */
    Runnable exitRunnable = new Runnable(){
        public void run() {
            handler.removeCallbacks(this);
            finish();
        };
    };

    /**
     * Closes the app after the screen has been off for 60000 ms (one minute); turning the screen
     * on within that minute removes the pending exitRunnable.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            // The filter registered in onCreate carries only the screen-off and screen-on actions,
            // so getAction() is compared against just these two values.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                handler.postDelayed(exitRunnable, 60000);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                handler.removeCallbacks(exitRunnable);
            }
        }
    }

    /**
     * Reads a two-letter language code from preferences and turns it into a Locale; Spanish is
     * built with an explicit "ES" country, while the other codes use the predefined constants.
     */
    static Locale localeFromPreferences(SharedPreferences pref, String key)
    {
        String localeStr = pref.getString(key, "");


        // The default label sits before case "en", so any unknown code, or the empty string
        // returned when the key is missing, falls through to English; for example "pt" gives
        // Locale.ENGLISH.
        switch (localeStr) {
            case "it":
                return Locale.ITALIAN;
            case "de":
                return Locale.GERMAN;
            case "es":
                return new Locale ("es", "ES") ;
            case "fr":
                return Locale.FRENCH;
            default:
            case "en":
                return Locale.ENGLISH;
        }
    }

    /**
     * Decrypts the token of the global file ("device_data_" with index -1) first, then each slot
     * file from 0 to 49; each loadDeviceToken call overwrites the shared connection fields before
     * calling Gm8Decrypt, so one decrypt runs per file, in this order.
     */
    private void loadDeviceTokens()
    {
        loadDeviceToken("device_data_", -1);
        for (int i = 0; i < 50; i++)
            loadDeviceToken("device_data_" + i, i);
    }

    /**
     * Before opening the countdown screen, a cloud or direct connection attempt still in progress
     * is cut: the connection is dropped, the cloud tunnel is asked to close and the progress
     * dialog goes away. countDownInfo must be non-null here; every caller checks this first.
     */
    private void startCountDown()
    {
        if ((taskFragment.getConnectionState() == ConnectionState.isCloudConnecting)
                || (taskFragment.getConnectionState() == ConnectionState.isConnecting))
        {
            ConnectionTaskFragment.connection.jDisconnect();
            closeTunnel();
            hideProgress();
        }

        // Extras are filled from countDownInfo using the field mapping set up in handleIntent, for
        // example "ip" comes from deviceName (the IP tag) and "event_time" from notes.
        Intent intent = new Intent(this, CountDownActivity.class);
        intent.putExtra("eventId", countDownInfo.communication);
        intent.putExtra("ip", countDownInfo.deviceName);
        intent.putExtra("port", countDownInfo.location);
        intent.putExtra("perCode", countDownInfo.model);
        intent.putExtra("source", countDownInfo.user);
        intent.putExtra("body", countDownInfo.ip);
        intent.putExtra("notification_id", countDownInfo.token);
        intent.putExtra("intro", countDownInfo.phoneNumber);
        intent.putExtra("event_time", countDownInfo.notes);
        startActivity(intent);
    }

    /**
     * Runs only when the activity is recreated with saved state: it applies the saved language
     * first, so strings loaded later use it, then rebinds the connection and reattaches each
     * fragment the fragment manager kept, turning its options menu on. Fragments not found stay
     * null and are created later by navigateTo.
     */
    private void restoreFragments(Bundle savedInstanceState) {

        setAppLocale(
                MainActivity.localeFromPreferences(devicePrefs, getString(R.string.keyLanguage)),
                getBaseContext()
        );

        // If getSupportFragmentManager() returns null, restoring cannot continue.
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager == null) // se non c'è il FragmentManager non si può fare altro
            return;

        // se sono già state create le riaggancio
        taskFragment = (ConnectionTaskFragment) fragmentManager.findFragmentByTag("task_fragment");
        // Rebinds the static connection to the application context and to this new activity
        // instance, before any fragment is looked up.
        ConnectionTaskFragment.connection.attach(getApplicationContext(), this);

        headlinesFragment = (DeviceListFragment) fragmentManager
                .findFragmentByTag(HL_FRAG_ATTR);
        // enableFragmentMenu ignores null, so a tag that was never added leaves its field null
        // without error.
        enableFragmentMenu(headlinesFragment);

        deviceFragment = (DeviceSettingsFragment) fragmentManager
                .findFragmentByTag(DEVICE_FRAG_ATTR);
        enableFragmentMenu(deviceFragment);

        setupFragment = (SetupPreferenceFragment) fragmentManager
                .findFragmentByTag(SETUP_FRAG_ATTR);
        enableFragmentMenu(setupFragment);

        homeFragment = (HomeFragment) fragmentManager
                .findFragmentByTag(HOME_FRAG_ATTR);
        enableFragmentMenu(homeFragment);

        homeSmsFragment = (SmsFragment) fragmentManager
                .findFragmentByTag(HOME_SMS_FRAG_ATTR);
        enableFragmentMenu(homeSmsFragment);


        emptyFragment = (EmptyFragment) fragmentManager
                .findFragmentByTag(EMPTY_FRAG_ATTR);
        enableFragmentMenu(emptyFragment);


        anomaliesFragment = (AnomaliesFragment) fragmentManager
                .findFragmentByTag(ANOM_FRAG_ATTR);
        enableFragmentMenu(anomaliesFragment);

        infoAlarmedZoneFragment = (InfoAlarmedZoneFragment) fragmentManager
                .findFragmentByTag(INFOALARMED_FRAG_ATTR);
        enableFragmentMenu(infoAlarmedZoneFragment);

        memAlarmFragment = (MemAlarmFragment) fragmentManager
                .findFragmentByTag(MEMALARM_FRAG_ATTR);
        enableFragmentMenu(memAlarmFragment);

        memAlarmAreaFragment = (AlarmAreaFragment) fragmentManager
                .findFragmentByTag(MEMALARMAREA_FRAG_ATTR);
        enableFragmentMenu(memAlarmAreaFragment);

        historyEventFragment = (HistoryEventFragment) fragmentManager
                .findFragmentByTag(HISTORYEVENT_FRAG_ATTR);
        enableFragmentMenu(historyEventFragment);

        photoFragment = (PhotoFragment) fragmentManager
                .findFragmentByTag(PHOTO_FRAG_ATTR);
        enableFragmentMenu(photoFragment);

        forceInsFragment = (ForceInsFragment) fragmentManager
                .findFragmentByTag(FORCEINS_FRAG_ATTR);
        enableFragmentMenu(forceInsFragment);

        addPhotoButtonFragment = (AddPhotoButtonFragment) fragmentManager
                .findFragmentByTag(BUTTON1_ADD_FRAG_ATTR);
        enableFragmentMenu(addPhotoButtonFragment);

        cameraLiveFragment = (CameraLiveFragment) fragmentManager
                .findFragmentByTag(CAMERA_LIVE_FRAG_ATTR);
        enableFragmentMenu(cameraLiveFragment);
        camerasFragment = (CamerasFragment) fragmentManager
                .findFragmentByTag(CAMERAS_FRAG_ATTR);
        enableFragmentMenu(camerasFragment);
        quickActionsFragment = (ManageFragment) fragmentManager
                .findFragmentByTag(MANAGE_FRAG_ATTR);
        enableFragmentMenu(quickActionsFragment);
    }

    /**
     * Starts the connection thread once per activity instance, then either resumes a stored
     * session or shows the device list. autoConnect calls this at the start of every run, so
     * loginStarted keeps later calls from starting the thread again.
     */
    private void onStartupComplete()
    {
        // Prevent multiple calls
        if (loginStarted)
            return;

        loginStarted = true;

        taskFragment.startConnectThread();

        // Show the device list unless a saved session is being restored
        if (!restoreSavedSession())
            showHeadlines();
    }

    /**
     * Handles a launch or notification intent. The extras are checked in a fixed order: countdown
     * closed, countdown end time, device to open, countdown resumed, notification source,
     * on-demand event, login result. The first four each return early, so one intent acts on only
     * one of them. It returns true only when a new countdown was parsed and no notifications
     * remain active; the caller then calls startCountDown.
     */
    private boolean handleIntent(Intent intent)
    {
        int idx;
        String tag ;
        int i;


        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    extras.get(key);
                }
            }
        }

        // When the countdown screen reports that it has closed, the stored countdown is dropped
        // and supportInvalidateOptionsMenu() is called. No other extras are processed.
        if (intent.getBooleanExtra("on_demand_closed", false)) {
            countDownInfo = null;
            supportInvalidateOptionsMenu();
            return false;
        }


        // -1 is the sentinel for a missing extra, so only a real end time updates countDownEnd and
        // refreshes the menu countdown.
        long counterValue = intent.getLongExtra("current_time_value", -1);

        if (counterValue != -1) {
            countDownEnd = counterValue;
            supportInvalidateOptionsMenu();
        }

        // A non-negative idPerSharedPref asks to open that slot. While a connection is in progress
        // only a toast is shown; on the device editor or settings screen a back press is made
        // instead; when not connected the slot opens at once if logged in, otherwise the login
        // screen opens. In every case the index stays in pendingDeviceIndex until it is opened,
        // and the method returns without reading other extras.
        int idPerSharedPref = intent.getIntExtra("idPerSharedPref", -1);
        if (idPerSharedPref >= 0) {
            pendingDeviceIndex = idPerSharedPref;
            if (getConnectionState() == ConnectionState.isConnecting)
                Toast.makeText(this, getString(R.string.waitConnectTermination), Toast.LENGTH_LONG).show();
            else if (ConnectionTaskFragment.dataHolder == Screen.NEW_EDIT_DEVICE
                    || ConnectionTaskFragment.dataHolder == Screen.SETTINGS) {
                onBackPressed();
            }
            else if (getConnectionState() == ConnectionState.isNotConnected)
            {
                // Clearing autoConnect lets openDevice try the slot's local address first when
                // Wi-Fi is up; openDevice sets the flag again when it takes that local path.
                if (autoLogin || loggedIn) {
                    ConnectionTaskFragment.autoConnect = false;
                    openDevice(pendingDeviceIndex);
                    pendingDeviceIndex = -1;
                }
                else
                    openLogin();
            }
            return false;
        }

        // Sent when the countdown screen was dismissed; resumeCountDown only opens the login
        // screen if the user is neither logged in nor auto-logged in and authentication has not
        // failed.
        if (intent.getBooleanExtra("closed_count_down", false)) {
            resumeCountDown();
            return false;
        }

        // The notification's source is a cloud id; markNotificationPending flags the matching slot
        // so the device list can show that it has news.
        String source = intent.getStringExtra("source");
        if (source != null) {
            markNotificationPending(source);
        }

        String eventTime = intent.getStringExtra("event_time");

        // An event time marks an event notification; the remaining extras are read only in that
        // case, and the source is checked against the stored devices before any countdown work.
        if (eventTime != null) {
            String notificationId = intent.getStringExtra("notification_id");
            String subject = intent.getStringExtra("source");
            String highlight = intent.getStringExtra("intro");
            String msg = intent.getStringExtra("body");

            // If no stored slot has this cloud id, a removal request is sent so the cloud stops
            // sending notifications for it.
            ensureDeviceRegistered(subject);

            // Only ids that carry the "#OD# " marker start a countdown; other event notifications
            // go on to the login-result step below.
            if (notificationId != null && notificationId.length() > 0 && notificationId.contains("#OD# ")) {

                // When the user is not logged in, the notification is posted again under
                // repostNotificationId so it is not lost, and the login screen opens; openLogin
                // finishes this activity.
                if (!loggedIn && !autoLogin) {

                    CountDownActivity.showNotification(this,
                            repostNotificationId, repostNotificationId,
                            subject, notificationId, msg,
                            highlight, eventTime);

                    if (!autoLogin && !loggedIn)
                        openLogin();
                }
                else
                {
                    // isAfterInitial decides whether this event replaces the stored countdown: it
                    // is true when there is no stored event time or when the new time is not
                    // earlier than the stored one. If either string does not match dd/MM/yyyy
                    // HH:mm:ss, the ParseException leaves it false and the event is ignored.
                    boolean isAfterInitial = false;

                    try {

                        if((countDownInfo != null )&&
                            (countDownInfo.notes != null )&&
                            (countDownInfo.notes.length()>0)) {

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            Date eventDate = sdf.parse(eventTime);
                            Date storedDate = sdf.parse(countDownInfo.notes);

                            isAfterInitial = !eventDate.before(storedDate);
                        } else {
                            isAfterInitial = true;
                        }
                    } catch (ParseException e) {

                    }

                    if (eventTime != null && eventTime.length() > 0 && isAfterInitial) {

                        // A fresh DeviceData replaces the old countdown, so any field not set
                        // below keeps the default it gets from DeviceData.
                        countDownInfo = new DeviceData();

                        countDownInfo.notes = eventTime;

                        if (subject != null)
                            countDownInfo.user = subject;

                        if (highlight != null)
                            countDownInfo.phoneNumber = highlight;

                        if (msg != null && msg.length() > 0)
                            countDownInfo.ip = msg;

                        countDownInfo.token = notificationId;

                        if (!notificationId.contains("#OD# "))
                            countDownInfo = null;
                        else
                        {
                            // The offset 5 is the length of the marker "#OD# ", so idList starts
                            // right after it; the part before the marker is dropped.
                            String idList = notificationId.substring(notificationId.indexOf("#OD# ")+5);

                            // Entries are separated by a comma and a space. Each entry starts with
                            // a two-letter tag and holds its value from the fourth character on,
                            // so for "PO=8002" the tag is "PO" and the value "8002".
                            String ids[] = idList.split(", ");

                            for (i = 0; i < ids.length; i++)
                            {
                                idx = -1;
                                tag = ids[i].substring(0, 2);

                                // Unknown tags leave idx at -1, which matches no case below, so
                                // those entries are skipped.
                                switch (tag)
                                {
                                    case "ID": idx = 0; break;
                                    case "IP": idx = 1; break;
                                    case "PO": idx = 2; break;
                                    case "CP": idx = 3; break;
                                }

                                switch (idx)
                                {
                                    case 0: // event id
                                        countDownInfo.communication = ids[i].substring(3);
                                        break;

                                    case 1: // IP centrale
                                        countDownInfo.deviceName = ids[i].substring(3);
                                        break;

                                    case 2: // port
                                        countDownInfo.location = ids[i].substring(3);
                                        break;

                                    case 3: // code
                                        countDownInfo.model = ids[i].substring(3);
                                        break;
                                }
                            }

                            // When notifications are still active, false is returned and
                            // onNewIntent handles the next intent; the countdown then starts from
                            // the menu or from a later intent.
                            if (activeNotifications == 0 && countDownInfo != null)
                                return true;
                        }
                    }
                }
            }
        }

        // The login result is read only once: after loggedIn turns true, later intents cannot set
        // it back to false here.
        if (loggedIn == false)
        {
            loggedIn = intent.getBooleanExtra("loginok", false);

            if (loggedIn)
            {
                // Right after login the notifications are gathered and cleared, then either the
                // device requested earlier is opened or, with auto-connect on and at least one
                // stored device (pageIndex > 0), slot 0 is opened.
                clearNotifications();

                if (pendingDeviceIndex != -1) {
                    ConnectionTaskFragment.autoConnect = false;
                    openDevice(pendingDeviceIndex);
                    pendingDeviceIndex = -1;
                }
                else if ((devicePrefs.getBoolean(getString(R.string.key_autoconnect), false)) &&
                        ConnectionTaskFragment.pageIndex > 0)
                {
                    ConnectionTaskFragment.pollCount = 0;
                    openDevice(0);
                }
            }
        }

        // On the device list screen the list is refreshed on every intent that gets this far, so
        // notification marks written by markNotificationPending show up.
        if (ConnectionTaskFragment.dataHolder == Screen.DEVICE_LIST && headlinesFragment != null)
            headlinesFragment.refreshList();

        return false;
    }

    /**
     * findDeviceIndex returns -1 when no slot holds this cloud id; only then is a removal request
     * sent to the cloud.
     */
    private void ensureDeviceRegistered(String cloudId) {

        int currDevice = findDeviceIndex(this, cloudId);

        if (currDevice == -1)
            removeDeviceRegistration(cloudId);
    }

    /**
     * Resets activeNotifications, then on API 23 and later sets it to the number of notifications
     * in the status bar, sends each one's content intent and cancels them all. Below API 23 the
     * count stays 0. Any exception ends the loop and leaves the count as set.
     */
    private void clearNotifications() {
        int numNotifications;

        activeNotifications = 0;
        NotificationManager manager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationManager.getActiveNotifications exists only from API 23 (M), hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                StatusBarNotification[] notifications = manager.getActiveNotifications();

                numNotifications = notifications.length;
                activeNotifications = numNotifications;

                if (numNotifications > 0) {

                    for (StatusBarNotification notification : notifications) {
                        Notification ntf = notification.getNotification();

                        ntf.extras.getString(Notification.EXTRA_TITLE);
                        ntf.extras.getString(Notification.EXTRA_BIG_TEXT);

                        if (ntf.contentIntent != null)
                            ntf.contentIntent.send();
                    }
                    manager.cancelAll();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Startup decision after onCreate or after the last notification intent: a pending countdown
     * wins; a non-auto-login user whose authentication failed stops here, and one not yet logged
     * in goes to login; otherwise slot 0 opens only if auto-connect is on and pageIndex > 0.
     * Example: autoLogin true, no countdown, auto-connect on, pageIndex 3 → pollCount 0 and
     * openDevice(0).
     */
    private void autoConnect() {

        // Called first in both branches, so the connection thread is started and the device list
        // or the saved session is set up before any device is opened.
        onStartupComplete();

        if (autoLogin) {
            if (countDownInfo != null) {
                startCountDown();
                return;
            }

            if (!(devicePrefs.getBoolean(getString(R.string.key_autoconnect), false)) ||
                    ConnectionTaskFragment.pageIndex <= 0)
                return;
        } else {
            if (ConnectionTaskFragment.connection.authFailed)
                return;

            if (countDownInfo != null) {
                startCountDown();
                return;
            }

            if (!loggedIn) {
                openLogin();
                return;
            }

            if (!(devicePrefs.getBoolean(getString(R.string.key_autoconnect), false)) ||
                    ConnectionTaskFragment.pageIndex <= 0)
                return;
        }

        ConnectionTaskFragment.pollCount = 0;
        openDevice(0);
    }

    /**
     * Runs when the countdown screen reports it was closed; only a user who is neither logged in
     * nor auto-logged in, and whose authentication has not failed, is sent to login.
     */
    private void resumeCountDown()
    {
        if (!autoLogin && !loggedIn && !ConnectionTaskFragment.connection.authFailed)
            openLogin();
    }

    /**
     * Fetches the Firebase instance token asynchronously and reports it with the Android id over
     * MQTT on the topic "<android_id>/notification". The success listener is tied to this
     * activity, and the cloud's "200" reply for "notify_token_report" clears the
     * "new_app_fcm_token" flag in messageArrived.
     */
    private void registerFcmToken()
    {
        // Without a network the request is dropped after a toast; the flag stays set, so onCreate
        // tries again on a later start.
        if (!CommonUtils.isNetworkAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (cloudClient == null)
            createCloudClient();

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>()
        {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult)
            {
                String newToken = instanceIdResult.getToken();
                String android_id = CommonUtils.getAndroidId(MainActivity.this);

                AuthRequest requestObject = new AuthRequest();

                requestObject.command = "notify_token_report";
                requestObject.fcm_token = newToken;
                requestObject.device = android_id;

                String json = requestObject.toJson();
                cloudClient.send(json,  android_id + "/notification");
            }
        });
    }

    /**
     * Turns on the options menu for a restored fragment; null means the fragment was never added
     * and is ignored.
     */
    private void enableFragmentMenu(Fragment frag)
    {
        if (frag != null)
            frag.setHasOptionsMenu(true);
    }

    /**
     * Sets the JVM default locale and updates the given context's resources, so getString calls
     * made afterwards return text in that language; strings already shown are not refreshed.
     */
    static void setAppLocale(Locale locale, Context context)
    {
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context
                .getResources()
                .updateConfiguration(
                        config,
                        context.getResources().getDisplayMetrics()
                );
    }

    /**
     * Writes "notification_mark" = true into the slot that owns this cloud id, unless that slot is
     * the one currently connected, where the user already sees the data. An unknown id changes
     * nothing.
     */
    private void markNotificationPending(String deviceId) {
        int i = findDeviceIndex(this, deviceId);
        if (i < 0)
            return;

        if (ConnectionTaskFragment.pollCount == i &&
                taskFragment.getConnectionState() == ConnectionState.isConnected)
            return;

        SharedPreferences pref =
                getSharedPreferences("device_data_" + i, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("notification_mark", true);
        edit.commit();
    }

    /**
     * Opens the login screen with the current PIN and finishes this activity; handleIntent and
     * onCreate read a "loginok" extra as the login result when this activity starts again.
     */
    private void openLogin()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("loginpin", ConnectionTaskFragment.connection.Pin);
        startActivity(intent);
        finish();
    }

    /**
     * Scans all 50 slot files and returns true as soon as one has a non-empty cloud id and
     * communication type "Cloud" as compared by CommonUtils.isSame; onCreate uses it to decide
     * whether the token needs to be registered.
     */
    public static boolean hasCloudDevice(Context ctx)
    {
        for (int i = 0; i < 50; i++) {
            SharedPreferences pref =
                    ctx.getSharedPreferences("device_data_" + i, Context.MODE_PRIVATE);

            String communicationType = pref.getString(ctx.getString(R.string.keyCommunication), "");

            String cloudId = pref.getString(ctx.getString(R.string.keyCloudIdDevice), "");

            if (cloudId.length() > 0)
                if (CommonUtils.isSame(communicationType, "Cloud"))
                    return true;
        }

        return false;
    }

    /**
     * Asks whether to drop unsaved changes; Yes calls onBackPressed again. The HOME_SMS branch of
     * onBackPressed clears the clicked flag before calling this, so the second back press goes
     * past the confirmation and leaves the screen.
     */
    private void confirmDiscardChanges() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        onBackPressed();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(R.string.confirm_ignore_change))
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Shows the one-time password received during device registration; findViewById is called on
     * the dialog returned by show(), because the message view exists only once the dialog is
     * shown, and the text is enlarged to 25 sp.
     */
    private void showOtpDialog(String otp)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = builder
                .setMessage(
                        getString(R.string.titOTP) + ":    " + otp
                )
                .setPositiveButton(
                        getString(R.string.new_config_ok_ok),
                        dialogClickListener
                )
                .show()
                .findViewById(android.R.id.message);

        textView.setTextSize(25);
    }

    /**
     * Saves the slot credentials being edited. With force false the settings must pass
     * validateSettings first. The user name and password are moved from plain preferences into the
     * static slot arrays, the plain values are blanked, and Gm8Crypt is run with TokMode 0. It
     * returns true when the caller may go back; in the two-pane layout it resets the right pane
     * itself and returns false.
     */
    private boolean loadDeviceCredentials(boolean force)
    {
        boolean valid = force;

        if (!force)
            valid = deviceFragment != null && deviceFragment.validateSettings();

        if (valid) {
            SharedPreferences pref =
                    getSharedPreferences("device_data_" + ConnectionTaskFragment.pollCount, Context.MODE_PRIVATE);

            // pollCount must be a valid slot index (0 to 49) here; openDevice or openAddDevice set
            // it before the editor opens.
            ConnectionTaskFragment.slotNames[ConnectionTaskFragment.pollCount] =
                    pref.getString(getString(R.string.keyUser), "");
            ConnectionTaskFragment.slotValues[ConnectionTaskFragment.pollCount] =
                    pref.getString(getString(R.string.keyPassword), "");

            SharedPreferences.Editor edit = pref.edit();
            // The user name length is stored so loadDeviceToken can pass it as Luser to Gm8Decrypt
            // on the next start.
            edit.putInt("userlen", ConnectionTaskFragment.slotNames[ConnectionTaskFragment.pollCount].length());
            edit.putString(getString(R.string.keyUser), "");
            edit.putString(getString(R.string.keyPassword), "");
            edit.commit();

            // The connection fields are filled for this slot before Gm8Crypt, which takes its
            // input from them; the plain strings are also converted with jstrToC into the UserBB
            // and PasswdBB fields.
            ConnectionTaskFragment.connection.DeviceIndex = ConnectionTaskFragment.pollCount;
            ConnectionTaskFragment.connection.TokMode = 0;

            ConnectionTaskFragment.connection.User = ConnectionTaskFragment.slotNames[ConnectionTaskFragment.pollCount];
            ConnectionTaskFragment.connection.Passwd = ConnectionTaskFragment.slotValues[ConnectionTaskFragment.pollCount];

            ConnectionTaskFragment.connection.UserBB =
                    ConnectionTaskFragment.connection.jstrToC(ConnectionTaskFragment.slotNames[ConnectionTaskFragment.pollCount]);
            ConnectionTaskFragment.connection.PasswdBB =
                    ConnectionTaskFragment.connection.jstrToC(ConnectionTaskFragment.slotValues[ConnectionTaskFragment.pollCount]);

            ConnectionTaskFragment.connection.Gm8Crypt();

            // Editing is over: no slot is selected and the waiting flag set by openAddDevice is
            // cleared before the list is refreshed.
            ConnectionTaskFragment.pollCount = -1;
            ConnectionTaskFragment.waiting = false;

            headlinesFragment.refreshList();

            // In the two-pane layout (sending true) the editor sits in the right pane, so it is
            // replaced with the empty view and the list selection cleared; returning false keeps
            // callers from also popping the back stack.
            if (ConnectionTaskFragment.sending) {
                navigateTo(Screen.EMPTY, 0);
                if (headlinesFragment != null)
                    headlinesFragment.clearChecked();
                return false;
            }

            return true;
        }

        return false;
    }
    /**
     * Asks the cloud to open a tunnel to the given device. The device id is kept in pendingText,
     * which closeTunnel and the "tunnel_close" reply use later. The progress dialog uses action
     * type 3, so its Cancel button disconnects and closes the tunnel. The connection itself starts
     * when the "tunnel_params" reply arrives in messageArrived.
     */
    private void connectCloud(String device_id)
    {
        String android_id;
        String json;

        // Without a network the state goes back to not connected, undoing the cloud-connecting
        // state that openDevice set before calling here.
        if (!CommonUtils.isNetworkAvailable(this))
        {
            taskFragment.setConnectionState(ConnectionState.isNotConnected);
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (cloudClient == null)
            createCloudClient();

        showProgress(getString(R.string.connectingCloud), 0, false, 3, 0);

        android_id = CommonUtils.getAndroidId(this);

        AuthRequest requestObject = new AuthRequest();

        requestObject.command = "tunnel_open";
        requestObject.target = device_id;
        requestObject.source = android_id;

        ConnectionTaskFragment.pendingText = device_id;

        json = requestObject.toJson();
        if (cloudClient != null)
            cloudClient.send(json, android_id + "/tunnel");
    }
    /**
     * Reports the app name and version and the OS name and version on "<android_id>/status"; it is
     * sent each time a "tunnel_params" reply arrives, before the tunnel connection starts.
     */
    private void sendStatusReport()
    {
        String android_id;

        if (!CommonUtils.isNetworkAvailable(this))
        {
            taskFragment.setConnectionState(ConnectionState.isNotConnected);
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (cloudClient == null)
            createCloudClient();

        android_id = CommonUtils.getAndroidId(this);

        AuthRequest requestObject = new AuthRequest();

        requestObject.command = "status_info_report";
        requestObject.device = android_id;
        requestObject.device_app_name = CommonUtils.getAppName(this);
        requestObject.device_app_version = CommonUtils.getAppVersion(this);
        requestObject.device_OS_name = "Android -- " + CommonUtils.getOsName();
        requestObject.device_OS_version = Build.VERSION.RELEASE;

        String json = requestObject.toJson();

        if (cloudClient != null)
            cloudClient.send(json,  android_id + "/status");
    }
    /**
     * Counts the slot files from 0 to 49 that hold any key and stores the result in pageIndex,
     * which limits adding devices (50 maximum) and gives the index for a new one. Example: three
     * non-empty files → pageIndex 3.
     */
    private int countDevices()
    {
        int count = 0;

        for (int i = 0; i < 50; i++) {
            SharedPreferences pref =
                    getSharedPreferences("device_data_" + i, Context.MODE_PRIVATE);
            if (pref.getAll().isEmpty() == false)
                count += 1;
        }

        ConnectionTaskFragment.pageIndex = count;
        return count;
    }

    /**
     * Builds the MQTT client and its callback. Delivery, connection-lost and reconnect events are
     * not handled; every reply goes through messageArrived, which first handles errors and token
     * confirmation and then dispatches on the reply's command.
     */
    private void createCloudClient()
    {
        cloudClient = new MqttClientManager(this, "");

        cloudClient.setCallback(new MqttCallbackExtended() {

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
            }


            @Override
            public void messageArrived(String topic, MqttMessage message) throws JSONException {
                // the payload must be valid JSON
                new JSONObject(message.toString());

                ErrorResponse responseObject = ErrorResponse.fromJson(message.toString());

                // A reply with an error message ends processing here. A code other than "200" is
                // turned into a string resource through errorMessages (R.string.errGeneric when
                // unmapped), shown, and the cloud state is reset; a code such as "abc" hits the
                // NumberFormatException branch and shows the generic error.
                if (responseObject.error_message != null &&
                    responseObject.error_message.length() > 0)
                {
                    // An error code that is not numeric, or without an entry in errorMessages,
                    // shows a generic error.
                    if (!responseObject.error_code.equals("200")) {
                        try {
                            int error_id = Integer.parseInt(responseObject.error_code);
                            String msg = getString(ConnectionTaskFragment.errorMessages.get(error_id, R.string.errGeneric));
                            showMessage(msg, 0);
                        } catch (NumberFormatException e) {
                            showMessage(getString(R.string.errGeneric), 0);
                        }
                        resetCloudState();
                    }

                    // A "200" reply to the token report clears "new_app_fcm_token", so onCreate
                    // does not register the token again, and then disconnects the client.
                    if (responseObject.error_code.equals("200") &&
                            responseObject.command.equals("notify_token_report")) {

                      devicePrefs
                          .edit()
                          .putBoolean("new_app_fcm_token", false)
                          .commit();

                        resetCloudState();
                    }
                    return;
                }

                // Only replies without an error message reach this switch; unknown commands, and
                // "tunnel_confirm", fall through without effect.
                switch (responseObject.command)
                {
                    // The tunnel address is stored as "ip:port" in the keyIP entry of the slot
                    // being opened (pollCount), copied into the connection, and connect(true)
                    // starts the connection; a reply that arrives while a close is pending is
                    // ignored.
                    case "tunnel_params":
                        sendStatusReport();

                        if (responseObject.ip_address != null &&
                                responseObject.port != null &&
                                ConnectionTaskFragment.tunnelClosing == false)
                        {
                            SharedPreferences pref =
                                    getSharedPreferences("device_data_" + ConnectionTaskFragment.pollCount,
                                            Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString(getString(R.string.keyIP), responseObject.ip_address + ":" + responseObject.port);
                            edit.commit();

                            ConnectionTaskFragment.connection.Ip = responseObject.ip_address;
                            ConnectionTaskFragment.connection.port = responseObject.port;
                            taskFragment.connect(true);
                        }

                        break;

                    case "tunnel_confirm":
                        break;

                    // The slot is found through the cloud id saved in pendingText; for cloud
                    // devices its stored tunnel address is blanked. The close flags are cleared
                    // and showMessage with an empty string only closes the progress dialog before
                    // the connection is stopped.
                    case "tunnel_close":
                        SharedPreferences pref =
                                getSharedPreferences("device_data_"
                                        + MainActivity.findDeviceIndex(MainActivity.this, ConnectionTaskFragment.pendingText),
                                Context.MODE_PRIVATE);

                        String communicationType = pref.getString(getString(R.string.keyCommunication), "");

                        if (CommonUtils.isSame(communicationType, "Cloud")) {
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString(getString(R.string.keyIP), EMPTY_STR);
                            edit.commit();
                        }

                        ConnectionTaskFragment.tunnelClosing = false;
                        ConnectionTaskFragment.pendingText = EMPTY_STR;

                        showMessage(EMPTY_STR, 0);
                        taskFragment.stopConnectThread();
                        taskFragment.setConnectionState(ConnectionState.isNotConnected);
                        break;

                    // The returned system id is stored as the cloud id of slot selectedPanel.
                    // loadDeviceCredentials(true) then saves credentials without validation for
                    // the slot in pollCount. After that the token is registered and, if the device
                    // editor is still on screen, it is popped.
                    case "register_device_confirm":
                        if (responseObject.system != null) {
                            SharedPreferences dataPref =
                                    getSharedPreferences("device_data_" + ConnectionTaskFragment.selectedPanel,
                                            Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = dataPref.edit();
                            edit.putString(getString(R.string.keyCloudIdDevice), responseObject.system);
                            edit.commit();

                            loadDeviceCredentials(true);

                            registerFcmToken();
                            showMessage(getString(R.string.registrationCloudOk), 0);

                            if (deviceFragment != null && deviceFragment.isAdded())
                                deviceFragment.getFragmentManager().popBackStackImmediate();
                        }
                        break;

                    // An empty message only closes the progress dialog; the connection thread is
                    // then stopped and the one-time password is shown for the user to enter on the
                    // device.
                    case "register_device_otp":
                        showMessage(EMPTY_STR, 0);
                        if (responseObject.system != null) {
                            disconnect();
                            showOtpDialog(responseObject.otp);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Decrypts one stored token into the shared connection: Code gets the slot index (-1 for the
     * global file), Luser the stored user name length (0 if absent) and Tok the token. An empty
     * token in a slot file changes nothing; in the global file it sets a fixed default PIN.
     */
    private void loadDeviceToken(String sharedPrefName, int deviceIndex)
    {
        SharedPreferences sharedPref = getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

        String tok = sharedPref.getString("token", EMPTY_STR);

        if (tok != null)
        {
            if (tok.length() > 0)
            {
                ConnectionTaskFragment.connection.Code = deviceIndex;
                ConnectionTaskFragment.connection.Luser = sharedPref.getInt("userlen", 0);
                ConnectionTaskFragment.connection.Tok = tok;
                ConnectionTaskFragment.connection.Gm8Decrypt();
            }
            else if (deviceIndex == -1)
                ConnectionTaskFragment.connection.Pin = "12345";
        }
    }
    /**
     * Returns the number of notifications in the status bar on API 23 and later, and 0 on older
     * versions, where the list cannot be read.
     */
    private int countActiveNotifications()
    {
        NotificationManager manager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return manager.getActiveNotifications().length;
        }

        return 0;
    }

    /**
     * Returns the first slot whose stored cloud id equals cloudId, or -1. Slots with no cloud id
     * are skipped, so an empty cloudId never matches and gives -1.
     */
    public static int findDeviceIndex(Context appContext, String cloudId)
    {
        int i;
        String cloudIdtoCheck;

        for (i = 0; i < 50; i++) {
            SharedPreferences pref =
                    appContext.getSharedPreferences("device_data_" + i, Context.MODE_PRIVATE);

            cloudIdtoCheck =
                    pref.getString(appContext.getString(R.string.keyCloudIdDevice), EMPTY_STR);
            if (cloudIdtoCheck.length() > 0 && cloudIdtoCheck.equals(cloudId))
                return i;
        }

        return -1;
    }

    /**
     * Shows the device list. The presence of R.id.fragment_container tells the layouts apart: with
     * it, one pane holds the list and sending is set false; without it, the list goes into the
     * left pane, an empty view into the right, and sending is set true. The rest of the class
     * reads sending as "two-pane layout".
     */
    public void showHeadlines()
    {
        hideProgress();

        // After a "reload_list" intent only the existing list is refreshed; headlinesFragment must
        // already exist on this path.
        if (reloadList)
        {
            headlinesFragment.refreshList();
            reloadList = false;
            return;
        }

        if (headlinesFragment == null) {
            headlinesFragment =
                    new DeviceListFragment();
            ConnectionTaskFragment.pollCount = -1;
        }

        try {
            FragmentTransaction ft =
                    getSupportFragmentManager().beginTransaction();

            // A single container means the small screen layout
            if (findViewById(R.id.fragment_container) != null) {
                // layout is small
                ConnectionTaskFragment.sending = false;
                headlinesFragment.setHasOptionsMenu(true);
                // Add the fragment to 'fragment_container' FrameLayout
                ft.add(R.id.fragment_container, headlinesFragment, HL_FRAG_ATTR);
            } else {
                ConnectionTaskFragment.sending = true;
                // layout is large
                // Populate the left pane with the feeds fragment
                ft.add(R.id.headlines_fragment, headlinesFragment, HL_FRAG_ATTR);

                // Anche il pannello di destra viene riempito, ma con una vista vuota
                if (emptyFragment == null) {
                    emptyFragment = new EmptyFragment();
                }
                ft.add(R.id.fragment_container_right, emptyFragment, EMPTY_FRAG_ATTR);

                Configuration config =
                        getResources().getConfiguration();
                // In the two-pane layout the orientation is fixed to landscape if the device is in
                // landscape at this moment; portrait is left free.
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

            // executePendingTransactions makes the fragments attach before this method returns. A
            // commit after the state was saved throws IllegalStateException; like any other
            // exception here, it is dropped and the list is not shown.
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Switches top-level sections from the drawer. An open device connection is stopped and the
     * list selection cleared first. The target container is the single pane or, in the two-pane
     * layout, the right pane; HOME instead puts the device list back into its own pane.
     */
    void switchScreen(Section pageNumber)
    {
        Fragment currentFragment;
        int containerView;

        if (getConnectionState() == ConnectionState.isConnected)
        {
            if (taskFragment != null)
                taskFragment.stopConnectThread();
            supportInvalidateOptionsMenu();

            ConnectionTaskFragment.pollCount = -1;
            if (ConnectionTaskFragment.sending) {
                if (headlinesFragment != null)
                    headlinesFragment.clearChecked();
            }
        }

        // Neither container means the layout has not been inflated; nothing is switched.
        if (findViewById(R.id.fragment_container) != null)
            containerView = R.id.fragment_container;
        else if (findViewById(R.id.fragment_container_right) != null)
            containerView = R.id.fragment_container_right;
        else
            return;

        FragmentTransaction ft =
                getSupportFragmentManager().beginTransaction();

        switch (pageNumber) {
            case HOME:

                if (headlinesFragment == null) {
                    headlinesFragment = new DeviceListFragment();
                    headlinesFragment.setHasOptionsMenu(true);
                    ConnectionTaskFragment.pollCount = -1;
                }

                // In the two-pane layout HOME refills the left pane with the list and resets the
                // right pane to the empty view; in one pane the list replaces the current content.
                if (findViewById(R.id.headlines_fragment) != null) {
                    ft.replace(R.id.headlines_fragment, headlinesFragment);
                    navigateTo(Screen.EMPTY, 0);
                    headlinesFragment.clearChecked();
                } else if (findViewById(R.id.fragment_container) != null)
                    ft.replace(R.id.fragment_container, headlinesFragment);

                break;

            case SETTINGS:

                // The settings fragment is replaced here without SETUP_FRAG_ATTR, so
                // restoreFragments cannot find it by tag after recreation.
                if (setupFragment == null) {
                    setupFragment = new SetupPreferenceFragment();
                    ConnectionTaskFragment.pollCount = -1;
                }
                currentFragment = setupFragment;
                ft.replace(containerView, currentFragment);
                break;

            case ABOUT:

                if (aboutFragment == null) {
                    aboutFragment = new BaseFragment();
                }
                currentFragment = aboutFragment;
                ft.replace(containerView, currentFragment);
                break;

            case CAMERAS:
                navigateTo(Screen.CAMERAS, 0);
                break;

            default:
                break;
        }

        ft.commit();
    }

    /**
     * Saves an encrypted token: a negative index writes the global "device_data_" file and any
     * other index writes that slot's file, the same names loadDeviceToken reads.
     */
    public void saveDeviceToken(int index, String tok)
    {
        String preferenceName = EMPTY_STR;

        if (index >= 0)
            preferenceName = "device_data_" + index;
        else
            preferenceName = "device_data_";

        SharedPreferences pref = getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("token", tok);
        edit.commit();
    }

    /**
     * historyEventFragment is assigned only by navigateTo(HIS_EVENT), so this must not be called
     * before that screen has been opened.
     */
    public void refreshEvents()
    {
        historyEventFragment.refreshList();
    }

    @Override
    public ConnectionState getConnectionState()
    {
        return taskFragment.getConnectionState();
    }

    /**
     * Shows a screen in the single pane or, when sending is true, the right pane. Screens guarded
     * by a dataHolder check commit at once and return, skipping the transaction when that screen
     * is already showing; the rest fall through to the commit at the end. This class assigns
     * dataHolder only in onCreate, so these checks read whatever value it holds when the call is
     * made. Any exception is dropped and the screen stays unchanged.
     */
    @Override
    public void navigateTo(Screen screen, int argument)
    {
        try {
            int containerView;
            Fragment currentFragment;

            if (ConnectionTaskFragment.sending)
                containerView = R.id.fragment_container_right;
            else
                containerView = R.id.fragment_container;

            FragmentTransaction ft =
                    getSupportFragmentManager().beginTransaction();

            switch (screen) {
                case PHOTO:
                    if (photoFragment == null) {
                        photoFragment = new PhotoFragment();
                        photoFragment.setHasOptionsMenu(true);
                    }

                    // On the photo screen a second request only reloads the current page instead
                    // of stacking the fragment again.
                    if (ConnectionTaskFragment.dataHolder == Screen.PHOTO) {
                        photoFragment.refreshCurrentPage();
                    } else {
                        ft.replace(containerView, photoFragment, PHOTO_FRAG_ATTR);

                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case SETTINGS:

                    if (setupFragment == null) {
                        setupFragment = new SetupPreferenceFragment();
                    }
                    setupFragment.setHasOptionsMenu(true);
                    currentFragment = setupFragment;
                    ft.replace(containerView, currentFragment, SETUP_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case NEW_EDIT_DEVICE:

                    // The meaning of the argument depends on the screen. Here 1 means edit and 0
                    // means new, as read by onCreateOptionsMenu. For areas, users and cameras it
                    // is an item index.
                    ConnectionTaskFragment.deviceEditMode = argument;

                    // In the two-pane layout the whole back stack is popped first, so the editor
                    // replaces what is in the right pane instead of stacking above it.
                    if (ConnectionTaskFragment.sending)
                    {
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    if (deviceFragment == null)
                        deviceFragment = new DeviceSettingsFragment();
                    deviceFragment.setHasOptionsMenu(true);
                    currentFragment = deviceFragment;
                    ft.replace(containerView, currentFragment, DEVICE_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                // Opens the home screen of a connected device. inHome turns true only when the
                // fragment is first created; later changes come through setInHome.
                case HOME:

                    if (homeFragment == null) {
                        inHome = true;
                        homeFragment = new HomeFragment();
                        homeFragment.setHasOptionsMenu(true);
                    }

                    if (ConnectionTaskFragment.dataHolder != Screen.HOME) {
                        // The back stack is cleared so home becomes the base of the session. In
                        // one pane it is pushed so back returns to the device list below it; in
                        // two panes it is pushed only when replacing the empty view.
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        ft.replace(containerView, homeFragment, HOME_FRAG_ATTR);
                        if (!ConnectionTaskFragment.sending) {
                            ft.addToBackStack(null);
                        }
                        if (ConnectionTaskFragment.sending && ConnectionTaskFragment.dataHolder == Screen.EMPTY) {
                            ft.addToBackStack(null);
                        }
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }

                    // Home always reopens on its first tab; the adapter is told the data changed
                    // and the menu is rebuilt for that tab.
                    if (homeFragment.getPagerAdapter() != null && homeFragment.getViewPager() != null) {
                        homeFragment.getViewPager().setCurrentItem(0);
                        homeFragment.getPagerAdapter().notifyDataSetChanged();
                        supportInvalidateOptionsMenu();
                    }

                    return;

                case HOME_SMS:
                    // Each visit to the SMS home starts with a fresh AppConfig in deviceState.
                    ConnectionTaskFragment.deviceState = new AppConfig();

                    if (homeSmsFragment == null) {
                        inHome = true;
                        homeSmsFragment = new SmsFragment();
                        homeSmsFragment.setHasOptionsMenu(true);
                    }

                    if (ConnectionTaskFragment.dataHolder != Screen.HOME_SMS) {
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        ft.replace(containerView, homeSmsFragment, HOME_SMS_FRAG_ATTR);
                        if (!ConnectionTaskFragment.sending) {
                            ft.addToBackStack(null);
                        }
                        if (ConnectionTaskFragment.sending && ConnectionTaskFragment.dataHolder == Screen.EMPTY) {
                            ft.addToBackStack(null);
                        }
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    } else {
                        // When the SMS home is already showing, detaching and attaching it in one
                        // transaction rebuilds its view.
                        ft.detach(homeSmsFragment);
                        ft.attach(homeSmsFragment);
                        ft.commit();
                    }

                    return;

                case EMPTY:

                    // Popping everything and showing the empty view resets the right pane; if the
                    // empty view is already showing, break commits an empty transaction.
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (emptyFragment == null) {
                        emptyFragment = new EmptyFragment();
                        emptyFragment.setHasOptionsMenu(true);
                    } else if (ConnectionTaskFragment.dataHolder == Screen.EMPTY)
                        break;
                    ft.replace(containerView, emptyFragment, EMPTY_FRAG_ATTR);
                    break;

                case ADD_PHOTO_BUTTON:
                    if (addPhotoButtonFragment == null) {
                        addPhotoButtonFragment = new AddPhotoButtonFragment();
                        addPhotoButtonFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = addPhotoButtonFragment;
                    ft.replace(containerView, currentFragment, BUTTON1_ADD_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case ADD_HOME_SMS_BUTTON:
                    if (addHomeSmsButtonFragment == null) {
                        addHomeSmsButtonFragment = new AddHomeSmsButtonFragment();
                        addHomeSmsButtonFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = addHomeSmsButtonFragment;
                    ft.replace(containerView, currentFragment, BUTTON2_ADD_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case ADD_OUT_SMS_BUTTON:
                    if (addOutSmsButtonFragment == null) {
                        addOutSmsButtonFragment = new AddOutSmsButtonFragment();
                        addOutSmsButtonFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = addOutSmsButtonFragment;
                    ft.replace(containerView, currentFragment, BUTTON3_ADD_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case EDIT_VIGIL:
                    if (editVigilFragment == null) {
                        editVigilFragment = new VigilSettingsFragment();
                        editVigilFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.EDIT_VIGIL) {
                        ft.replace(containerView, editVigilFragment, "editVigilFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case HIS_EVENT:

                    if (historyEventFragment == null) {
                        historyEventFragment = new HistoryEventFragment();
                        historyEventFragment.setHasOptionsMenu(true);
                    }

                    if (ConnectionTaskFragment.dataHolder == Screen.HIS_EVENT)
                        historyEventFragment.refreshList();
                    else {
                        ft.replace(containerView, historyEventFragment, HISTORYEVENT_FRAG_ATTR);

                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;


                case ANOMALIES:

                    if (anomaliesFragment == null) {
                        anomaliesFragment = new AnomaliesFragment();
                        anomaliesFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = anomaliesFragment;
                    ft.replace(containerView, currentFragment, ANOM_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case INFO_ALARMED_ZONE:

                    if (infoAlarmedZoneFragment == null) {
                        infoAlarmedZoneFragment = new InfoAlarmedZoneFragment();
                        infoAlarmedZoneFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = infoAlarmedZoneFragment;
                    ft.replace(containerView, currentFragment, INFOALARMED_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case MEM_ALARM:

                    if (memAlarmFragment == null) {
                        memAlarmFragment = new MemAlarmFragment();
                        memAlarmFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = memAlarmFragment;
                    ft.replace(containerView, currentFragment, MEMALARM_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case MEM_ALARM_AREA:

                    if (memAlarmAreaFragment == null) {
                        memAlarmAreaFragment = new AlarmAreaFragment();
                        memAlarmAreaFragment.setHasOptionsMenu(true);
                    }

                    // The area index is passed to the fragment as "currarea"; the same fragment is
                    // reused, so its arguments are set anew on each visit.
                    Bundle memAlrmAreaArgs = new Bundle();
                    memAlrmAreaArgs.putInt("currarea", argument);
                    memAlarmAreaFragment.setArguments(memAlrmAreaArgs);

                    currentFragment = memAlarmAreaFragment;
                    ft.replace(containerView, currentFragment, MEMALARMAREA_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case USERS_LIST:
                    if (userListFragment == null) {
                        userListFragment = new UsersListFragment();
                        userListFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = userListFragment;
                    ft.replace(containerView, currentFragment, USERLIST_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case PHOTO_LIST:
                    if (photoListFragment == null) {
                        photoListFragment = new PhotoListFragment();
                        photoListFragment.setHasOptionsMenu(true);
                    }

                    currentFragment = photoListFragment;
                    ft.replace(containerView, currentFragment, "photoListFragment");
                    ft.addToBackStack(null);
                    break;

                case USER_DETAIL:

                    if (userDetailFragment == null) {
                        userDetailFragment = new UserDetailFragment();
                        userDetailFragment.setHasOptionsMenu(true);
                    }

                    // The user index is passed as "curr_user", the same way as for areas.
                    Bundle userDetailArgs = new Bundle();
                    userDetailArgs.putInt("curr_user", argument);
                    userDetailFragment.setArguments(userDetailArgs);

                    currentFragment = userDetailFragment;
                    ft.replace(containerView, currentFragment, USERDETAIL_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case OUTPUTS_LIST:
                    if (outputsListFragment == null) {
                        outputsListFragment = new OutputListFragment();
                        outputsListFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.OUTPUTS_LIST) {
                        ft.replace(containerView, outputsListFragment, OUTPUT_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case SMOKE_GEN_LIST:
                    if (smokeGenListFragment == null) {
                        smokeGenListFragment = new SmokeGenListFragment();
                        smokeGenListFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.SMOKE_GEN_LIST) {
                        ft.replace(containerView, smokeGenListFragment, SMOKE_GEN_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case UTILITY:
                    if (utilityFragment == null) {
                        utilityFragment = new UtilityFragment();
                        utilityFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.UTILITY) {
                        ft.replace(containerView, utilityFragment, UTILITY_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case ZONES:

                    if (zonesListFragment == null) {
                        zonesListFragment = new ZonesFragment();
                        zonesListFragment.setHasOptionsMenu(true);
                    }

                    if (ConnectionTaskFragment.dataHolder != Screen.ZONES) {
                        ft.replace(containerView, zonesListFragment, ZONES_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case GSM:
                    if (gsmFragment == null) {
                        gsmFragment = new GsmFragment();
                        gsmFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.GSM) {
                        ft.replace(containerView, gsmFragment, GSM_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case EV_PROG_LIST:
                    if (evProgListFragment == null) {
                        evProgListFragment = new EvProgListFragment();
                        evProgListFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.EV_PROG_LIST) {
                        ft.replace(containerView, evProgListFragment, EV_PROG_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case MOTORS_LIST:
                    if (motorsListFragment == null) {
                        motorsListFragment = new MotorsFragment();
                        motorsListFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.MOTORS_LIST) {
                        ft.replace(containerView, motorsListFragment, MOTORS_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case MANAGE:
                    if (quickActionsFragment == null) {
                        quickActionsFragment = new ManageFragment();
                        quickActionsFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.MANAGE) {
                        ft.replace(containerView, quickActionsFragment, MANAGE_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case CAMERAS:
                    if (camerasFragment == null) {
                        camerasFragment = new CamerasFragment();
                        camerasFragment.setHasOptionsMenu(true);
                    }
                    if (ConnectionTaskFragment.dataHolder != Screen.CAMERAS) {
                        ft.replace(containerView, camerasFragment, CAMERAS_FRAG_ATTR);
                        ft.addToBackStack(null);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case CAMERA_LIVE:

                    // Unlike the other screens, the live camera view gets a new fragment on each
                    // call, with the camera index as "curr_camera".
                    cameraLiveFragment = new CameraLiveFragment();
                    cameraLiveFragment.setHasOptionsMenu(true);

                    Bundle camArgs = new Bundle();
                    camArgs.putInt("curr_camera", argument);
                    cameraLiveFragment.setArguments(camArgs);

                    currentFragment = cameraLiveFragment;
                    ft.replace(containerView, currentFragment, CAMERA_LIVE_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                case FORCE_INS:
                    // The forced-insert fragment keeps the Bundle it got on creation; later visits
                    // only change its "area" value.
                    if (forceInsFragment == null) {
                        forceInsFragment = new ForceInsFragment();
                        forceInsFragment.setHasOptionsMenu(true);
                        Bundle forceArgs = new Bundle();
                        forceArgs.putInt("area", argument);
                        forceInsFragment.setArguments(forceArgs);
                    } else
                        forceInsFragment.getArguments().putInt("area", argument);

                    currentFragment = forceInsFragment;
                    ft.replace(containerView, currentFragment, FORCEINS_FRAG_ATTR);
                    ft.addToBackStack(null);
                    break;

                default:
                    break;
            }

            // Commit for the cases that end with break; cases that committed already returned
            // above.
            ft.commit();
        } catch (Exception e)
        {

        }
    }

    /**
     * Only one progress dialog exists at a time: the old one is closed first. A non-empty message
     * adds a Cancel button whose action depends on actionType: 1 and 2 clear the pending request,
     * 2 also sending actionData as ReqOrder, 3 disconnects and closes the cloud tunnel, any other
     * value only closes the dialog. An empty message shows a themed dialog without text.
     */
    @Override
    public void showProgress(String message, int style, boolean cancelable, final int actionType, final int actionData) {
        hideProgress();

        if (message.length() > 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(style);

            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    switch (actionType)
                    {
                        case 1:
                            ConnectionTaskFragment.connection.ReqOrder = "";
                            ConnectionTaskFragment.connection.ReqValue = "";
                            ConnectionTaskFragment.connection.setTagCancel();
                            break;

                        case 2:
                            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(actionData);
                            ConnectionTaskFragment.connection.ReqValue = "";
                            ConnectionTaskFragment.connection.setUsrTagCanc();
                            break;

                        case 3: // disconnessione dal cloud
                            ConnectionTaskFragment.connection.jDisconnect();
                            closeTunnel();
                            break;
                    }
                    dialog.dismiss();
                }
            });

        } else
        {
            progressDialog = new ProgressDialog(this, R.style.MyTheme);

            // timeout of the pending command
            if (actionType == 4)
                handler.postDelayed(timeoutRunnable, 10000);
        }

        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        // No dialog is shown on an activity that is already finishing.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }
    /**
     * Shows the command-timeout message; showMessage also closes the progress dialog at the same
     * time.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.showMessage(getString(R.string.command_timeout), 0);
        }
    };

    /**
     * Counts the zones marked as having a camera and as accessible; panelData must be non-null,
     * which openDevice ensures by creating a new AlarmPanel.
     */
    @Override
    public int getVideoCount()
    {
        int i, numberOfVideos;

        for (i = 0, numberOfVideos = 0; i < ConnectionTaskFragment.panelData.zones.size(); i++)
            if (ConnectionTaskFragment.panelData.zones.get(i).camera == AlarmPanel.CameraFlag.CAMERA_YES &&
               ConnectionTaskFragment.panelData.zones.get(i).access == AlarmPanel.ZoneAccess.ZONE_ACCESS_SI)
                numberOfVideos++;

        return numberOfVideos;
    }

    /**
     * Only a dialog that is showing is dismissed and cleared; a dialog that is not showing keeps
     * its reference until the next showProgress replaces it. Exceptions from dismiss are dropped.
     */
    @Override
    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        // The drawer position indexes Section in declaration order, so the drawer items must stay
        // in the same order as the enum.
        Section section = Section.values()[position];

        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues a pop, so the entry count does not fall during the loop and one
        // pop is queued per entry.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }

        switchScreen(section);
    }

    /**
     * Sends a "register_device_start" request with the slot's cloud id and the credentials held in
     * the slot arrays; the cloud answers with "register_device_otp" or "register_device_confirm",
     * handled in messageArrived. The progress dialog has action type 0, so Cancel only closes it.
     */
    @Override
    public void deleteDevice(int pos)
    {
        String json;

        if (!CommonUtils.isNetworkAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (cloudClient == null)
            createCloudClient();

        showProgress(getString(R.string.waitData), 0, false, 0, 0);

        SharedPreferences pref =
            getSharedPreferences("device_data_" + pos, Context.MODE_PRIVATE);

        String android_id = CommonUtils.getAndroidId(this);

        AuthRequest requestObject = new AuthRequest();

        requestObject.command = "register_device_start";
        requestObject.system =
                pref.getString(getString(R.string.keyCloudIdDevice), EMPTY_STR);
        requestObject.device = android_id;

        requestObject.user_name = ConnectionTaskFragment.slotNames[pos];
        requestObject.user_password = ConnectionTaskFragment.slotValues[pos];

        json = requestObject.toJson();

        if (cloudClient != null)
            cloudClient.send(json,  android_id + "/registration");
    }
    /**
     * The back press leaves the current sub-screen first; the home pager then moves to the
     * requested tab.
     */
    @Override
    public void switchToTab(int screenIndex) {
        onBackPressed();
        if (homeFragment != null) {
            homeFragment.getViewPager().setCurrentItem(screenIndex);
        }
    }

    @Override
    public void onUserSelected(Screen screen, int index)
    {
        navigateTo(screen, index);
    }

    /**
     * Clears the tunnel state so a later closeTunnel with an empty target only resets the cloud
     * client.
     */
    @Override
    public void onConnectionFailed()
    {
        ConnectionTaskFragment.tunnelClosing = false;
        ConnectionTaskFragment.pendingText = "";
        taskFragment.setConnectionState(ConnectionState.isNotConnected);
    }

    /**
     * Safe to call from other threads: the toast and closing the progress dialog are posted to the
     * main handler. An empty message only closes the dialog, as the cloud reply handlers use it.
     * Action type 4 cancels the pending command timeout right away, on the calling thread.
     */
    @Override
    public void showMessage(final String message, final int actionType)
    {
        handler.post(new Runnable(){
            @Override
            public void run() {

                hideProgress();

                if (message.length() == 0)
                    return;

                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

        if (actionType == 4 && handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

    }
    /**
     * Opens slot pos. Fields from the slot file set the app model, title and credentials, the
     * connection thread is stopped, and the connection type picks the path: local direct, tunnel,
     * cloud, direct by address, or the SMS home for types that do not match the condition below.
     * -1 and a cloud connection already in progress are ignored.
     */
    @Override
    public void openDevice(int pos)
    {
        if (pos == -1)
            return;

        if (taskFragment.getConnectionState() == ConnectionState.isCloudConnecting)
            return;

        SharedPreferences pref =
                getSharedPreferences("device_data_" + pos, Context.MODE_PRIVATE);

        String connectionToStart =
                pref.getString(getString(R.string.keyCommunication), "");
        String deviceModel =
                pref.getString(getString(R.string.keyModel), "");
        String deviceCode = pref.getString(getString(R.string.keyCode), EMPTY_STR);
        String dorrifenName = pref.getString(getString(R.string.keyDeviceName), EMPTY_STR);
        String localDeviceIP = pref.getString(getString(R.string.keyLocIP), "");

        ConnectionTaskFragment.pollCount = pos;

        ConnectionTaskFragment.activeAppId = deviceModel;
        ConnectionTaskFragment.connection.directMode = false;
        ConnectionTaskFragment.lastMessage =
            pref.getString(getString(R.string.keyDeviceName), "");

        ConnectionTaskFragment.connection.User = ConnectionTaskFragment.slotNames[pos];
        ConnectionTaskFragment.connection.Passwd = ConnectionTaskFragment.slotValues[pos];

        ConnectionTaskFragment.panelData = null;
        ConnectionTaskFragment.panelData = new AlarmPanel();

        taskFragment.stopConnectThread();

        // && binds tighter than ||, so this reads: (one of the four listed models with "Web") or
        // ("Unknown" with "Tunnel") or any model with "Cloud"; all other combinations open the SMS
        // home.
        if ((CommonUtils.isSame(deviceModel, "Unica") ||
             CommonUtils.isSame(deviceModel, "Dogma") ||
             CommonUtils.isSame(deviceModel, "SELENE") ||
             CommonUtils.isSame(deviceModel, "VEGA/HUB")) &&
                CommonUtils.isSame(connectionToStart, "Web") ||
                CommonUtils.isSame(deviceModel, "Unknown") &&
                        CommonUtils.isSame(connectionToStart, "Tunnel") ||
                CommonUtils.isSame(connectionToStart, "Cloud")) {

            // On Wi-Fi with a local address and autoConnect cleared, the device is reached
            // directly on the local address at port 8002, and autoConnect is set so the next
            // openDevice call takes a remote path instead.
            if (CommonUtils.isWifiConnected(this) && ConnectionTaskFragment.autoConnect == false && localDeviceIP.length() > 0) {
                ConnectionTaskFragment.autoConnect = true;

                ConnectionTaskFragment.connection.Ip = localDeviceIP;
                ConnectionTaskFragment.connection.port = 8002;
                ConnectionTaskFragment.connection.connectionMode = MvsNetMode.DEVICE_DIRECT;
            } else {
                ConnectionTaskFragment.autoConnect = false;

                // A tunnel needs a user name, password and device name; if one is empty the editor
                // opens on this slot in edit mode (argument 1) and nothing connects.
                if (CommonUtils.isSame(connectionToStart, "Tunnel")) {

                    if (ConnectionTaskFragment.slotNames[pos].length() == 0
                            || ConnectionTaskFragment.slotValues[pos].length() == 0 || dorrifenName.length() == 0) {
                        ConnectionTaskFragment.pollCount = pos;
                        ConnectionTaskFragment.waiting = false;
                        navigateTo(Screen.NEW_EDIT_DEVICE, 1);
                        headlinesFragment.getListView().setItemChecked(ConnectionTaskFragment.pollCount, true);
                        return;
                    }

                    // Tunnel connections use the session saved in the global file: host and port
                    // come from "ipco" (port 9001 when none is given), with the stored uid and
                    // session id, and the slot's "device_id" as target.
                    SharedPreferences mvsSharedPref =
                            getSharedPreferences("device_data_", Context.MODE_PRIVATE);

                    ConnectionTaskFragment.connection.User = EMPTY_STR;
                    ConnectionTaskFragment.connection.Passwd = EMPTY_STR;
                    ConnectionTaskFragment.connection.Ip =
                            CommonUtils.getHost(mvsSharedPref.getString("ipco", EMPTY_STR));
                    ConnectionTaskFragment.connection.uid = mvsSharedPref.getString("uid", EMPTY_STR);
                    ConnectionTaskFragment.connection.sessionId =
                            mvsSharedPref.getString("mvsNetSid", EMPTY_STR);
                    ConnectionTaskFragment.connection.port =
                            CommonUtils.getPort(mvsSharedPref.getString("ipco", EMPTY_STR), 9001);
                    ConnectionTaskFragment.connection.connectionMode = MvsNetMode.DEVICE_MVSNET;
                    ConnectionTaskFragment.connection.dorrifenConnectTo =
                            pref.getString("device_id", EMPTY_STR);
                    // The numeric code is the part after the first '-', for example "A-12" gives
                    // "12", which is parsed into Code below; a code without '-' throws here.
                    deviceCode = deviceCode.split("-")[1];
                } else if (CommonUtils.isSame(connectionToStart, "Cloud"))
                {
                    String device_id;

                    // The cloud state is set before the request so a second openDevice call
                    // returns early. Only Code is set here; the connection starts when
                    // "tunnel_params" arrives.
                    taskFragment.setConnectionState(ConnectionState.isCloudConnecting);
                    device_id =
                    pref.getString(getString(R.string.keyCloudIdDevice), EMPTY_STR);

                    if (device_id != null && device_id.length() != 0) {
                        ConnectionTaskFragment.connection.connectionMode = MvsNetMode.DEVICE_CLOUD;
                        try {
                            ConnectionTaskFragment.connection.Code = Integer.parseInt(deviceCode);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(),
                            "Error: Device Code not a Int " + deviceCode, Toast.LENGTH_LONG).show();
                            return;
                        }
                        connectCloud(device_id);
                    } else {
                        taskFragment.setConnectionState(ConnectionState.isNotConnected);
                        Toast.makeText(MainActivity.this, R.string.cloud_not_registered, Toast.LENGTH_LONG).show();
                    }
                    return;
                } else {
                    // The plain direct path splits the stored "host:port" address, using port 8002
                    // when none is given.
                    ConnectionTaskFragment.connection.Ip =
                    CommonUtils.getHost(pref.getString(getString(R.string.keyIP), EMPTY_STR));
                    ConnectionTaskFragment.connection.port =
                    CommonUtils.getPort(pref.getString(getString(R.string.keyIP), EMPTY_STR), 8002);
                    ConnectionTaskFragment.connection.connectionMode = MvsNetMode.DEVICE_DIRECT;
                }
            }

            try {
                // Every path except the cloud one needs a numeric device code; a non-numeric code
                // shows a toast and aborts before connecting.
                ConnectionTaskFragment.connection.Code = Integer.parseInt(deviceCode);
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(),
                "Error: Device Code not a Int " + deviceCode, Toast.LENGTH_LONG).show();
                return;
            }

            ConnectionTaskFragment.connection.User = ConnectionTaskFragment.slotNames[pos];
            ConnectionTaskFragment.connection.Passwd = ConnectionTaskFragment.slotValues[pos];

            ConnectionTaskFragment.panelData = null;
            ConnectionTaskFragment.panelData = new AlarmPanel();

            // connect(false) starts a non-tunnel connection; the cloud path calls connect(true)
            // from the "tunnel_params" handler.
            taskFragment.connect(false);
        } else {
            navigateTo(Screen.HOME_SMS, -1);
        }

    }

    /**
     * Rebuilds the menu because the countdown item depends on inHome.
     */
    public void setInHome(boolean inHome)
    {
        this.inHome = inHome;
        supportInvalidateOptionsMenu();
    }

    /**
     * Asks the cloud to close the tunnel to the device in pendingText. tunnelClosing is set before
     * sending so repeated calls do not send again; the "tunnel_close" reply, onConnectionFailed
     * and resetCloudState clear it. An empty pendingText means no tunnel was opened, so only the
     * client is reset. Without a network nothing is sent and the flag stays false.
     */
    public void closeTunnel()
    {
        String requestJson;

        if (ConnectionTaskFragment.tunnelClosing)
            return;

        if (ConnectionTaskFragment.pendingText.length() == 0)
        {
            resetCloudState();
            return;
        }

        if (!CommonUtils.isNetworkAvailable(this))
        {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        ConnectionTaskFragment.tunnelClosing = true;

        String android_id = CommonUtils.getAndroidId(this);

        AuthRequest requestObject = new AuthRequest();
        requestObject.command = "tunnel_close";
        requestObject.target = ConnectionTaskFragment.pendingText;
        requestObject.source = android_id;

        requestJson = requestObject.toJson();

        if (cloudClient != null)
            cloudClient.send(requestJson, android_id + "/tunnel");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent)
    {
        // Both results of request code 2 are consumed without calling super; other request codes
        // go to the default handling.
        if (requestCode == 2) {
            if (resultCode == RESULT_CANCELED) {
                return;
            } else if (resultCode == RESULT_OK) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Per-screen back handling. Branches that return stay on the current screen or navigate
     * themselves; the rest fall through to the default back press. The add-button screens save
     * only when their fragment is ready, otherwise back is swallowed.
     */
    @Override
    public void onBackPressed()
    {
        switch (ConnectionTaskFragment.dataHolder)
        {
            case ABOUT:
            case NOTIFICATIONS:
                navigationDrawer.selectItem(0);
                return;

            case ADD_HOME_SMS_BUTTON:
                if ((addHomeSmsButtonFragment != null) &&
                    addHomeSmsButtonFragment.isReady()) {
                    homeSmsFragment.saveHomeSms();
                } else
                    return;

                break;

            case ADD_OUT_SMS_BUTTON:
                if ((addOutSmsButtonFragment != null) &&
                        addOutSmsButtonFragment.isReady()) {
                    homeSmsFragment.saveOutSms();
                } else
                    return;

                break;

            case ADD_PHOTO_BUTTON:
                if ((addPhotoButtonFragment != null) &&
                    addPhotoButtonFragment.isReady() ) {
                    homeSmsFragment.savePhotoSms();
                } else
                    return;
                break;

            case HOME:

                // When home is the session base, back leaves the device: the connection thread
                // stops, any pending slot is dropped, the list selection is cleared and the
                // default back press pops home.
                if (inHome) {
                    if (taskFragment != null) {
                        taskFragment.stopConnectThread();
                        pendingDeviceIndex = -1;
                    }

                    ConnectionTaskFragment.pollCount = -1;
                    if (ConnectionTaskFragment.sending) {
                        if (headlinesFragment != null)
                            headlinesFragment.clearChecked();
                    }

                    supportInvalidateOptionsMenu();
                } else {
                    // When home is not the session base, back returns to the first tab; if the
                    // panel is in silent mode, the manage screen opens once and the flag is
                    // cleared.
                    if (homeFragment != null) {
                        homeFragment.getViewPager().setCurrentItem(0);
                        if (ConnectionTaskFragment.panelData.silentMode) {
                            navigateTo(Screen.MANAGE, -1);
                            ConnectionTaskFragment.panelData.silentMode = Boolean.FALSE;
                        }
                    }
                    return;
                }
                break;

            case HOME_SMS:
                if (inHome) {
                    if ((homeSmsFragment != null) &&
                            (homeSmsFragment.getItemClicked())) {
                        homeSmsFragment.setItemClicked(false);
                        confirmDiscardChanges();
                        return;
                    }
                    else {
                        ConnectionTaskFragment.pollCount = -1;
                        supportInvalidateOptionsMenu();
                        if (ConnectionTaskFragment.sending) {
                            if (headlinesFragment != null)
                                headlinesFragment.clearChecked();
                        }
                    }
                } else {
                    // On the SMS home outside a session, back selects the first tab by clicking
                    // it; if the tab strip is missing, the default back press runs.
                    SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs_sms);

                    if (slidingTabLayout != null) {
                        View layout = slidingTabLayout.getFirstTab();
                        if (layout != null)
                            layout.performClick();
                        return;
                    }
                }
                break;

            case PHOTO:
                // Leaving the photo screen cancels photo downloads still pending and resets the
                // pager.
                if (ConnectionTaskFragment.connection.pendingPhotos > 0)
                    ConnectionTaskFragment.connection.reqAnnulla();
                if (photoFragment != null)
                    photoFragment.resetPager();
                break;

            case SETTINGS:
                // Leaving settings encrypts the PIN again: its length is stored as "userlen" in
                // the global file, TokMode -1 selects the PIN mode of Gm8Crypt, and the drawer
                // goes back to item 0.
                getSharedPreferences("device_data_", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("userlen", ConnectionTaskFragment.connection.Pin.length())
                        .commit();
                ConnectionTaskFragment.connection.TokMode = -1;
                ConnectionTaskFragment.connection.PinBB =
                        ConnectionTaskFragment.connection.jstrToC(ConnectionTaskFragment.connection.Pin);
                ConnectionTaskFragment.connection.Gm8Crypt();
                navigationDrawer.selectItem(0);
                return;

            case NEW_EDIT_DEVICE:
                // Leaving the editor saves the credentials; when validation fails or the two-pane
                // layout has already been reset, the back press ends here.
                if (!loadDeviceCredentials(false))
                    return;
                break;

            case HIS_EVENT:
                ConnectionTaskFragment.panelData.resetLog();
                break;

            default:
                break;
        }

        super.onBackPressed();
    }

    /**
     * Startup. Handler, login flags and global preferences are set up; on first install the
     * language is chosen; the task fragment is added and tokens are decrypted; the layout and
     * receivers are set up. A fresh start then handles the launch intent and runs autoConnect,
     * while a recreated activity only restores its flags and fragments. The method returns early
     * if preferences are missing or the splash screen takes over.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        loggedIn = false;
        autoLogin = false;
        pendingDeviceIndex = -1;
        loginStarted = false;
        repostNotificationId = 2;

        Context appContext = getApplicationContext();
        devicePrefs = appContext.getSharedPreferences("device_data_", Context.MODE_PRIVATE);

        if (devicePrefs == null)
        {
            Toast.makeText(getApplicationContext(), "MainActivity Error: Cannot get Shared Preferences", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // At first run, save the installation language and set English as a fallback
        if (! devicePrefs.contains("first_install")) {
            int lang;
            switch (Locale.getDefault().getDisplayLanguage()) {
                case "italiano": lang = 0; break;
                case "Deutsch": lang = 2; break;
                case "fran\u00e7ais": lang = 1; break;
                case "espa\u00f1ol": lang = 3; break;
                default: lang = -1;
            }


            switch (lang) {
                case 0:
                    devicePrefs.edit().putString(this.getString(R.string.keyLanguage), "it").commit();
                    break;
                case 1:
                    devicePrefs.edit().putString(this.getString(R.string.keyLanguage),"fr").commit();
                    break;
                case 2:
                    devicePrefs.edit().putString(this.getString(R.string.keyLanguage),"de").commit();
                    break;
                case 3:
                    devicePrefs.edit().putString(this.getString(R.string.keyLanguage),"es").commit();
                    break;
                default:
                    devicePrefs.edit().putString(this.getString(R.string.keyLanguage),"en").commit();
                    break;
            }

            devicePrefs.edit().putBoolean("mode_crypt_instance_id", false).commit();
            devicePrefs.edit().putBoolean("first_install", false).commit();
        }


        // A new activity instance always starts with a null field here, so the task fragment is
        // added under "task_fragment" and attached at once by executePendingTransactions, before
        // anything calls it.
        if (taskFragment == null) {
            taskFragment = new ConnectionTaskFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(taskFragment, "task_fragment");
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Tokens are decrypted before any slot can be opened, since openDevice and openLogin read
        // the decrypted values from the connection.
        loadDeviceTokens();

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // For one specific application package, a launch without skipsplash=true starts the splash
        // screen and finishes this instance before the layout is inflated.
        if (getPackageName().equals("com.luxsecurity.luxsecur") &&
                getIntent().getBooleanExtra("skipsplash", false) == false)
        {
            startActivity(new Intent(MainActivity.this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.main_activity);
        // store it to maintain track of current screen
        ConnectionTaskFragment.dataHolder = Screen.DEVICE_LIST;

        // register screen on/off receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);

        // Notification broadcasts are handled only for a logged-in or auto-login user; a true
        // result from handleIntent starts the countdown screen.
        notificationReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                if (autoLogin || loggedIn)
                    if (handleIntent(intent))
                        startCountDown();
            }
        };

        // A local broadcast receiver only gets intents sent through LocalBroadcastManager inside
        // this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("com.syvoria.unica.intent.action.NEW_NOTIFICATION_BROADCAST"));


        // Set up the navigation drawer.
        navigationDrawer = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(
                R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));

        // Check the content to be displayed
        if (savedInstanceState != null) {
            // On recreation only the two login flags are restored; autoConnect and intent handling
            // are not run again.
            loggedIn = savedInstanceState.getBoolean("loggedIn");
            autoLogin = savedInstanceState.getBoolean("autoLogin");
            restoreFragments(savedInstanceState);
        } else {
            setAppLocale(
                   MainActivity.localeFromPreferences(devicePrefs, getString(R.string.keyLanguage)),
                   getBaseContext()
            );

            // A fresh start reads the auto-login setting and the "loginok" result before handling
            // the intent, since handleIntent depends on both.
            autoLogin = devicePrefs.getBoolean(
                    getResources()
                            .getString(R.string.key_autologin), false);

            Intent intent = getIntent();

            loggedIn = intent.getBooleanExtra("loginok", false);

            String eventTime = intent.getStringExtra("event_time");

            if (eventTime != null) {

                // Without a login the event is not parsed; it is posted again as a notification so
                // it can be opened after login.
                if (autoLogin || loggedIn)
                    handleIntent(intent);
                else {

                    String notificationId = intent.getStringExtra("notification_id");
                    String subject = intent.getStringExtra("source");
                    String highlight = intent.getStringExtra("intro");
                    String msg = intent.getStringExtra("body");

                    CountDownActivity.showNotification(this,
                            1, 0,
                            subject, notificationId, msg,
                            highlight, eventTime);
                }
            }

            // Notifications are gathered before autoConnect, so activeNotifications is set before
            // onNewIntent starts counting it down.
            if (autoLogin || loggedIn)
                clearNotifications();

            autoConnect();

            if (cloudClient == null)
                createCloudClient();

            // The token is registered only when a new token was flagged and at least one slot is a
            // registered cloud device.
            boolean newTokenToRegister = devicePrefs.getBoolean("new_app_fcm_token", false);
            if (newTokenToRegister && hasCloudDevice(this))
                registerFcmToken();

            boolean valFirstRun = devicePrefs.getBoolean("firstrun", true);

            if (valFirstRun)
                devicePrefs.edit().putBoolean("firstrun", false).commit();

        }
    }

    /**
     * Rebuilds the menu for the screen in dataHolder: every item starts hidden except edit, which
     * follows the panel's test mode, then each screen sets its title and the items it needs.
     * panelData must be non-null here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem newMenuItem = menu.findItem(R.id.action_new);
        MenuItem saveMenuItem = menu.findItem(R.id.action_save);
        MenuItem delMenuItem = menu.findItem(R.id.action_delete);
        MenuItem editMenuItem = menu.findItem(R.id.action_edit);
        MenuItem countDown = menu.findItem(R.id.countdown);

        editMenuItem.setVisible(ConnectionTaskFragment.panelData.testMode);
        newMenuItem.setVisible(false);
        saveMenuItem.setVisible(false);
        delMenuItem.setVisible(false);
        countDown.setVisible(false);

        if (ConnectionTaskFragment.dataHolder == null)
            return super.onCreateOptionsMenu(menu);

        if (getSupportActionBar() == null)
            return super.onCreateOptionsMenu(menu);

        switch (ConnectionTaskFragment.dataHolder)
        {
            case ADD_PHOTO_BUTTON:
            case ADD_HOME_SMS_BUTTON:
            case ADD_OUT_SMS_BUTTON:
                // stepIndex -1 means a new button is being added, so delete (cancel) is offered
                // and the "new" title is shown; any other value edits an existing button.
                if (ConnectionTaskFragment.stepIndex != -1)
                    getSupportActionBar().setTitle(R.string.titEditButton);
                else {
                    delMenuItem.setVisible(true);
                    getSupportActionBar().setTitle(R.string.titNewPhotoButton);
                }
                saveMenuItem.setVisible(true);
                break;

            case NEW_EDIT_DEVICE:

                if (ConnectionTaskFragment.deviceEditMode == 1) {
                    getSupportActionBar().setTitle(R.string.titEdit);
                } else {
                    delMenuItem.setVisible(true);
                    getSupportActionBar().setTitle(R.string.titNew);
                }
                saveMenuItem.setVisible(true);
                break;

            case EMPTY:
                getSupportActionBar().setTitle(R.string.titDeviceList);
                newMenuItem.setVisible(true);
                break;

            case NOTIFICATIONS:
                getSupportActionBar().setTitle(R.string.tit_notifications_list);
                delMenuItem.setVisible(true);
                break;

            case EDIT_VIGIL:
                getSupportActionBar().setTitle(R.string.rem_center_edit);
                editMenuItem.setVisible(false);
                saveMenuItem.setVisible(true);
                break;

            case PHOTO:
                getSupportActionBar().setTitle(ConnectionTaskFragment.lastMessage);
                break;

            case LOGIN:
                getSupportActionBar().setTitle(R.string.titLogin);
                break;
            case ABOUT:
                getSupportActionBar().setTitle(R.string.aboutTitle);
                break;

            // Usato anche per le foto inviate da MMS
            case HOME_SMS:
                getSupportActionBar().setTitle(ConnectionTaskFragment.lastMessage);
                if (homeSmsFragment != null) {
                    newMenuItem.setVisible(!homeSmsFragment.gsmTabSelected);
                    editMenuItem.setVisible(false);
                }
                break;

            case HOME:
            case DEVICE_LIST:

                if (ConnectionTaskFragment.dataHolder == Screen.DEVICE_LIST)
                {
                    getSupportActionBar().setTitle(R.string.titDeviceList);
                    newMenuItem.setVisible(true);
                }
                else
                {
                    getSupportActionBar().setTitle(ConnectionTaskFragment.lastMessage);
                }

                // Seconds left are the millisecond difference divided by 1000; for example
                // countDownEnd 90000 ms ahead gives a duration of 90. The countdown shows only
                // while time is left, on the device list or on the session's home screen.
                long untilEvent =
                        countDownEnd - System.currentTimeMillis();

                if (countDownInfo != null && untilEvent > 0 && (inHome || ConnectionTaskFragment.dataHolder == Screen.DEVICE_LIST)) {
                    countDown.setVisible(true);

                    ReverseChronometer chrono = (ReverseChronometer)menu.findItem(R.id.countdown).getActionView();
                    chrono.setOverallDuration(untilEvent / 1000);
                    chrono.setWarningDuration(0);

                    // Tapping the countdown opens the countdown screen while countDownInfo is
                    // still set.
                    chrono.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (countDownInfo != null)
                                startCountDown();
                        }
                    });

                    chrono.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    chrono.setTextColor(Color.WHITE);
                    chrono.run();
                }
                else
                    countDown.setVisible(false);

                break;

            case SETTINGS:
                getSupportActionBar().setTitle(R.string.titSetup);
                break;

            default:
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Always disconnects MQTT, cancels the delayed exit and unregisters both receivers; the device
     * connection is stopped only when the activity is really finishing, so a rotation keeps it
     * open.
     */
    @Override
    public void onDestroy() {
        hideProgress();

        if (cloudClient != null) {
            cloudClient.disconnect();
        }

        if (handler != null) {
            handler.removeCallbacks(exitRunnable);
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (notificationReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            if (manager != null) {
                manager.unregisterReceiver(notificationReceiver);
            }
            notificationReceiver = null;
        }

        if (isFinishing() && taskFragment != null) {
            taskFragment.stopConnectThread();
            taskFragment.disconnect();
        }

        super.onDestroy();
    }

    /**
     * Handles intents sent to the running activity. While notifications counted by
     * clearNotifications remain, each intent is handled and the count lowered, and autoConnect
     * runs when it reaches zero. A bare intent (no extras, or only one non-null extra with profile
     * 0) with notifications showing and no device index only gathers the notifications. Any other
     * intent goes through handleIntent and may start the countdown.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        int numExtras;

        int profile = -1;
        numExtras = 0;

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // getInt returns 0 when "profile" is absent, so an intent with one other non-null
            // extra and no profile also counts as bare.
            profile = extras.getInt("profile");

            for (String key : extras.keySet()) {
                if (extras.get(key) != null) {
                    numExtras++;
                }
            }

        }

        int idPerSharedPref = intent.getIntExtra("idPerSharedPref", -1);

        if (activeNotifications > 0) {
            handleIntent(intent);
            if (--activeNotifications == 0)
                autoConnect();
        }
        else
            if ((intent.getExtras() == null || (numExtras == 1 && profile == 0))
                    && countActiveNotifications() > 0 && idPerSharedPref == -1) {
                clearNotifications();
            }
            else if (handleIntent(intent))
                startCountDown();

        // A "reload_list" action makes the next showHeadlines only refresh the list and resumes
        // the saved session, which queries the device list again.
        if (intent.getAction() != null && intent.getAction().equals("reload_list")) {
            reloadList = true;
            restoreSavedSession();
        }

        // Drawer position 2 is selected when the intent asks for the notification page.
        if (intent.getBooleanExtra("showNotificationPage", false))
            navigationDrawer.selectItem(2);
    }

    /**
     * Handles the menu items. "New" on the device list opens the editor for a new slot unless 50
     * devices are stored; on the SMS home it opens the add-button screen for the current tab. Save
     * and delete finish the add and edit screens. goBack calls the base back press directly, so
     * the save logic in this class's onBackPressed does not run a second time.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean goBack = false;

        if (id == R.id.action_edit) {
            navigateTo(Screen.EDIT_VIGIL, -1);
        } else if (id == R.id.action_new) {

            switch (ConnectionTaskFragment.dataHolder) {
                case DEVICE_LIST:
                case EMPTY:
                    if (ConnectionTaskFragment.pageIndex == 50)
                        Toast.makeText(getApplicationContext(), R.string.maxDeviceNum, Toast.LENGTH_SHORT).show();
                    else
                        openAddDevice();

                    break;

                case HOME_SMS:
                    if (homeSmsFragment != null) {
                        int currPos = homeSmsFragment.viewPager.getCurrentItem();

                        // Tab order depends on the model: the four listed models have three tabs
                        // (home, outputs, photo), any other model two (home, photo), so the same
                        // position can open a different screen.
                        if (!ConnectionTaskFragment.activeAppId.equals("Unica") &&
                            !ConnectionTaskFragment.activeAppId.equals("Dogma") &&
                            !ConnectionTaskFragment.activeAppId.equals("VEGA/HUB") &&
                            !ConnectionTaskFragment.activeAppId.equals("SELENE") )
                            switch (currPos)
                            {
                                case 0:
                                    ConnectionTaskFragment.zoneStore = new StringConfig();
                                    ConnectionTaskFragment.stepIndex = -1;
                                    navigateTo(Screen.ADD_HOME_SMS_BUTTON, -1);
                                    break;

                                case 1:
                                    ConnectionTaskFragment.slotStore = new StringHolder();
                                    ConnectionTaskFragment.stepIndex = -1;
                                    navigateTo(Screen.ADD_PHOTO_BUTTON, -1);
                                    break;
                            }
                        else
                            switch ( currPos) {
                                case 0:
                                    ConnectionTaskFragment.zoneStore = new StringConfig();
                                    ConnectionTaskFragment.stepIndex = -1;
                                    navigateTo(Screen.ADD_HOME_SMS_BUTTON, -1);
                                    break;

                                case 1:
                                    ConnectionTaskFragment.listStore = new PrefEntry();
                                    ConnectionTaskFragment.stepIndex = -1;
                                    navigateTo(Screen.ADD_OUT_SMS_BUTTON, -1);
                                    break;

                                case 2:
                                    ConnectionTaskFragment.slotStore = new StringHolder();
                                    ConnectionTaskFragment.stepIndex = -1;
                                    navigateTo(Screen.ADD_PHOTO_BUTTON, -1);
                                    break;
                            }
                    }
                    break;

                default:
                    break;
            }
        }
        else if (id == R.id.action_save) {
            switch (ConnectionTaskFragment.dataHolder) {
                case ADD_PHOTO_BUTTON:
                    if ((addPhotoButtonFragment != null) &&
                            addPhotoButtonFragment.isReady() ) {
                        homeSmsFragment.savePhotoSms();
                        goBack = true;
                    }
                    break;

                case ADD_HOME_SMS_BUTTON:

                    if ((addHomeSmsButtonFragment != null) &&
                            addHomeSmsButtonFragment.isReady()) {
                        homeSmsFragment.saveHomeSms();
                        goBack = true;
                    }
                    break;

                case ADD_OUT_SMS_BUTTON:

                    if ((addOutSmsButtonFragment != null) &&
                            addOutSmsButtonFragment.isReady()) {
                        homeSmsFragment.saveOutSms();
                        goBack = true;
                    }
                    break;

                case NEW_EDIT_DEVICE:
                    goBack = loadDeviceCredentials(false);
                    break;

                case EDIT_VIGIL:
                    goBack = true;
                    break;

                default:
                    break;
            }
        }
        else if (id == R.id.action_delete) {
            switch (ConnectionTaskFragment.dataHolder)
            {
                case NOTIFICATIONS:
                    if (notificationsFragment != null) {
                        notificationsFragment.notImplemented();
                        throw null;
                    }
                    break;

                // Deleting from the editor clears every key of the slot file, which countDevices
                // then no longer counts.
                case NEW_EDIT_DEVICE:
                    getSharedPreferences("device_data_" + ConnectionTaskFragment.pollCount, Context.MODE_PRIVATE)
                            .edit()
                            .clear()
                            .commit();
                    goBack = true;
                    break;

                case ADD_PHOTO_BUTTON:
                case ADD_HOME_SMS_BUTTON:
                case ADD_OUT_SMS_BUTTON:
                    goBack = true;
                    break;

                default:
                    break;
            }
        }

        if (goBack)
            super.onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the two login flags that onCreate reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loggedIn", loggedIn);
        outState.putBoolean("autoLogin", autoLogin);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends "register_device_remove" for a cloud id on "<android_id>/registration"; nothing is
     * sent without a network, after a toast.
     */
    public void removeDeviceRegistration(String system_id)
    {
        if (!CommonUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (cloudClient == null) {
            createCloudClient();
        }

        String android_id = CommonUtils.getAndroidId(this);

        AuthRequest requestObject = new AuthRequest();

        requestObject.command = "register_device_remove";
        requestObject.device = android_id;
        requestObject.system = system_id;

        String json = requestObject.toJson();

        if (cloudClient != null)
            cloudClient.send(json,  android_id + "/registration");
    }

    @Override
    public InputStream openRawResource(int id)
    {
        return getResources().openRawResource(id);
    }

    /**
     * Deletes every file ending in "base64.bin" from the photo directory and shows a toast for
     * each one that cannot be deleted.
     */
    @Override
    public void onPhotoReset()
    {
        File dir = new File(ConnectionTaskFragment.filesDirPath);
        if (dir.isDirectory())
        {
            for (File child:dir.listFiles()) {

                if (child.getAbsolutePath().endsWith("base64.bin"))
                    if (!child.delete()) {
                        Toast.makeText(getApplicationContext(), "File delete fail", Toast.LENGTH_LONG).show();
                    }
            }
        }
    }

    /**
     * Event code 745 closes the progress dialog only on the home or user detail screen; all other
     * codes are ignored.
     */
    public void onSystemEvent(int event)
    {
        if (event == 745 &&
            (ConnectionTaskFragment.dataHolder == Screen.HOME || ConnectionTaskFragment.dataHolder == Screen.USER_DETAIL))
        {
            hideProgress();
        }
    }

    /**
     * The new device gets the next slot index, equal to the current device count in pageIndex;
     * waiting is set until loadDeviceCredentials saves the slot.
     */
    @Override
    public void openAddDevice()
    {
        if (taskFragment != null)
            taskFragment.stopConnectThread();

        if (headlinesFragment != null)
            headlinesFragment.clearChecked();

        ConnectionTaskFragment.pollCount = ConnectionTaskFragment.pageIndex;
        ConnectionTaskFragment.waiting = true;
        navigateTo(Screen.NEW_EDIT_DEVICE, 0);
    }

    /**
     * Resumes a saved session when a uid is stored: the global file's "ipco" gives host and port
     * (9001 by default), the session id is restored, pageIndex is recounted and the device list is
     * queried. Returns false when no uid is stored.
     */
    public boolean restoreSavedSession()
    {
        String uid = devicePrefs.getString("uid", EMPTY_STR);
        String sessionId = devicePrefs.getString("mvsNetSid", EMPTY_STR);

        if (!uid.equals(EMPTY_STR)) {
            showProgress(getString(R.string.waitData), 0, false, 0, 0);

            ConnectionTaskFragment.connection.uid = uid;
            ConnectionTaskFragment.connection.Ip = CommonUtils.getHost(devicePrefs.getString("ipco", EMPTY_STR));

            ConnectionTaskFragment.connection.port =
                    CommonUtils.getPort(devicePrefs.getString("ipco", EMPTY_STR), 9001);

            ConnectionTaskFragment.connection.sessionId = sessionId;

            countDevices();
            ConnectionTaskFragment.connection.queryDeviceList();

            return true;
        } else
            return false;
    }

    /**
     * Asks the cloud to remove the registration of a cloud slot with a cloud id; other slots send
     * nothing, and the local slot file is not changed here.
     */
    @Override
    public void clearDevice(int pos)
    {
        String json;

        if (!CommonUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (cloudClient == null)
            createCloudClient();

        SharedPreferences pref =
                getSharedPreferences("device_data_" + pos, Context.MODE_PRIVATE);

        String cloudIdToDelete = pref.getString(getString(R.string.keyCloudIdDevice), EMPTY_STR);

        String communicationType = pref.getString(getString(R.string.keyCommunication), EMPTY_STR);

        if (CommonUtils.isSame(communicationType, "Cloud") &&
            cloudIdToDelete.length() > 0)
        {
            String android_id = CommonUtils.getAndroidId(this);

            AuthRequest requestObject = new AuthRequest();

            requestObject.command = "register_device_remove";
            requestObject.device = android_id;
            requestObject.system = cloudIdToDelete;

            json = requestObject.toJson();

            if (cloudClient != null)
                cloudClient.send(json, android_id + "/registration");
        }
    }

    @Override
    public MainActivity getMainActivity()
    {
        return this;
    }

    /**
     * Stops only the connection thread; the cloud client and tunnel state are left as they are.
     */
    @Override
    public void disconnect()
    {
        taskFragment.stopConnectThread();
    }

    /**
     * Does nothing when no cloud client exists; otherwise the state goes back to not connected and
     * the tunnel fields are cleared.
     */
    public void resetCloudState()
    {
        if (cloudClient != null) {
            taskFragment.setConnectionState(ConnectionState.isNotConnected);
            // Asks the MQTT client to disconnect (it does not wait for it) before clearing the
            // tunnel state, so a late reply does not reuse a stale target.
            cloudClient.disconnect();
            ConnectionTaskFragment.tunnelClosing = false;
            ConnectionTaskFragment.pendingText = "";
        }
    }
    /**
     * emptyFragment is set by showHeadlines in the two-pane layout or by navigateTo(EMPTY); this
     * call needs one of them to have run.
     */
    @Override
    public void syncDevices()
    {
        emptyFragment.updateEmptyMessage();
    }
    /**
     * Sends "register_device_setup" with the one-time password and the credentials; the reply
     * "register_device_confirm" stores the cloud id and "register_device_otp" shows a new
     * password.
     */
    @Override
    public void registerCloudDevice(String pin, String user, String password)
    {
        String json;

        if (!CommonUtils.isNetworkAvailable(this)) {
            taskFragment.setConnectionState(ConnectionState.isNotConnected);
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (cloudClient == null)
            createCloudClient();

        String android_id = CommonUtils.getAndroidId(this);

        AuthRequest requestObject = new AuthRequest();

        requestObject.command = "register_device_setup";
        requestObject.device = android_id;
        requestObject.otp = pin;

        requestObject.user_name = user;
        requestObject.user_password = password;

        json = requestObject.toJson();

        if (cloudClient != null)
            cloudClient.send(json,  android_id + "/registration");
    }
}
