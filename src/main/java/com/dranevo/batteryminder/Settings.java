/*
 * Runs the app's preferences screen and acts on every change the user makes there. onCreate picks
 * one of two preference layouts from the pro flag, fills summaries from stored values, and
 * attaches click and change listeners. onResume registers this activity as the SharedPreferences
 * listener and, with pro features on, two system broadcast receivers; onPause removes them again.
 * onSharedPreferenceChanged turns each changed key into a side effect: enabling or disabling
 * components, writing system settings, resetting alert state. It then usually broadcasts to
 * UpdateManager. When the package name ends in "donate", a license check runs on each onStart, and
 * its callback enables or locks the activation preference.
 */
package com.dranevo.batteryminder;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

/**
 * Serves as its own OnSharedPreferenceChangeListener. Changes are only handled between onResume
 * and onPause, because that is where the listener is added and removed.
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "Batteryminder";

    public static final String ACTION_VIEW_CHANGES = "batteryminder.intent.action.VIEW_CHANGES"; //$NON-NLS-1$
    public static final String ACTION_WIDGET_CLICK = "batteryminder.intent.action.WIDGET_CLICK"; //$NON-NLS-1$
    public static final String ACTION_WIDGET_PRO_CLICK = "batteryminder.intent.action.WIDGET_PRO_CLICK"; //$NON-NLS-1$
    public static final String ACTION_VIEW_GRAPH = "batteryminder.intent.action.VIEW_GRAPH"; //$NON-NLS-1$

    /**
     * Passed to Vibrator.vibrate with repeat index -1, so it plays once: wait 0 ms, buzz 70 ms,
     * pause 80 ms, buzz 70 ms. It is used as a preview when a vibrate option is switched on.
     */
    public static final long[] VIBRATE_PATTERN = { 0, 70, 80, 70 };
    /**
     * Written into KEY_LOWBATTERYALERT_LEVEL whenever a low battery alert setting changes, which
     * resets that stored level to 100.
     */
    public static final int SCALE_MAX = 100;

    public static final int NOTIFICATION_BATTERY_LEVEL = 0;
    public static final int NOTIFICATION_TIME_ESTIMATE = 1;
    public static final int NOTIFICATION_UNPLUGGED_SINCE = 2;
    public static final int NOTIFICATION_UNPLUGGED_FOR = 3;
    public static final int NOTIFICATION_CHARGING_STATUS = 4;
    public static final int NOTIFICATION_TEMPERATURE_CELSIUS = 5;
    public static final int NOTIFICATION_TEMPERATURE_FAHRENHEIT = 6;
    public static final int NOTIFICATION_HEALTH = 7;
    public static final int NOTIFICATION_VOLTAGE = 8;
    public static final int NOTIFICATION_DISCHARGE_RATE = 9;

    /**
     * The stored theme string is parsed and used directly as an index into
     * statusbaricon_theme_entries. These values must therefore follow that array's order;
     * THEME_CLASSIC is the default when nothing is stored.
     */
    public static final int THEME_CLASSIC = 0;
    public static final int THEME_BATTERY_PERCENTAGE = 1;
    public static final int THEME_FUTURA = 2;
    public static final int THEME_PLAIN_TEXT = 3;
    public static final int THEME_WHITE_TEXT = 4;
    public static final int THEME_INVISIBLE = 5;
    public static final int THEME_CARTOON = 6;
    public static final int THEME_COLORED_CLASSICS = 7;
    public static final int THEME_GINGERBREAD = 8;

    /**
     * Parsed from the stored string and used as an index into onclickintent_entries, or
     * onclickintent_pro_entries when pro features are on. INTENT_BATTERYMINDER_SETTINGS is the
     * default.
     */
    public static final int INTENT_BATTERYMINDER_SETTINGS = 0;
    public static final int INTENT_BATTERY_USE = 1;
    public static final int INTENT_TASK_MANAGER = 2;

    /**
     * Used as an index into refreshmode_entries; with nothing stored, REFRESHMODE_NORMAL (1) picks
     * the second entry.
     */
    public static final int REFRESHMODE_AGGRESSIVE = 0;
    public static final int REFRESHMODE_NORMAL = 1;
    public static final int REFRESHMODE_ECONOMY = 2;

    /**
     * findPreference looks preferences up by these keys, so they must match the keys in the
     * preference XML layouts. Renaming one also orphans any value already stored under the old
     * string.
     */
    public static final String KEY_GENERAL_ACTIVATED = "activated"; //$NON-NLS-1$
    public static final String KEY_GENERAL_STATUSBARICON = "statusbaricon"; //$NON-NLS-1$
    public static final String KEY_GENERAL_AUTOSTART = "autostart"; //$NON-NLS-1$
    public static final String KEY_GENERAL_NOTIFICATIONCONTENT = "notificationcontent"; //$NON-NLS-1$
    public static final String KEY_GENERAL_ONCLICKINTENT = "onclickintent"; //$NON-NLS-1$
    public static final String KEY_GENERAL_INVERTEDTEXT = "invertedtext"; //$NON-NLS-1$
    public static final String KEY_GENERAL_STATUSBARICON_THEME = "statusbaricon_theme"; //$NON-NLS-1$
    public static final String KEY_GENERAL_BATTERYHEALTH = "batteryhealth"; //$NON-NLS-1$
    public static final String KEY_GENERAL_MOMENTARYESTIMATES = "momentaryestimates"; //$NON-NLS-1$
    public static final String KEY_GENERAL_FAHRENHEITDEGREES = "fahrenheitdegrees"; //$NON-NLS-1$
    public static final String KEY_GENERAL_REFRESHMODE = "refreshmode"; //$NON-NLS-1$

    /**
     * Keys for values kept in the same SharedPreferences without a matching findPreference call
     * here. Clear cache removes three of them, and activation resets three.
     */
    public static final String KEY_RECALCULATE_REMAINING_TIME = "recalculate"; //$NON-NLS-1$
    public static final String KEY_CURRENT_LEVEL = "batterylevel"; //$NON-NLS-1$
    public static final String KEY_CURRENT_TEMPERATURE = "batterytemperature"; //$NON-NLS-1$
    public static final String KEY_CURRENT_DRAINERS = "drainers"; //$NON-NLS-1$
    public static final String KEY_CURRENT_LEVEL_ENTRY_TIME = "levelrealtime"; //$NON-NLS-1$
    public static final String KEY_REMAINING_TIME = "remainingtime"; //$NON-NLS-1$
    public static final String KEY_REMAINING_CHARGE_TIME = "remainingchargetime"; //$NON-NLS-1$
    public static final String KEY_UNPLUGGED_SINCE = "unpluggedsince"; //$NON-NLS-1$
    public static final String KEY_FULLYCHARGED_SINCE = "fullychargedsince"; //$NON-NLS-1$
    public static final String KEY_CURRENTLY_PLUGGED = "plugged"; //$NON-NLS-1$
    public static final String KEY_DISCHARGE_RATE = "dischargerate"; //$NON-NLS-1$
    public static final String KEY_VERSION_CODE = "versioncode"; //$NON-NLS-1$

    public static final String KEY_WIDGET_ENABLED = "widget_enabled"; //$NON-NLS-1$
    public static final String KEY_PRO_FEATURES_ENABLED = "profeatures_enabled"; //$NON-NLS-1$
    public static final String KEY_PRO_TEASER_SHOWN = "proteaser_shown"; //$NON-NLS-1$

    public static final String KEY_LOWBATTERYALERT = "lowbatteryalert"; //$NON-NLS-1$
    public static final String KEY_LOWBATTERYALERT_LED = "lowbatteryalert_led"; //$NON-NLS-1$
    public static final String KEY_LOWBATTERYALERT_LEVEL = "lowbatteryalert_level"; //$NON-NLS-1$
    /**
     * The stored key strings differ from the constant names, so only the string value matters for
     * existing saved settings.
     */
    public static final String KEY_LOWBATTERYALERT_THRESHOLD = "quickmessage_threshold_setting"; //$NON-NLS-1$
    public static final String KEY_LOWBATTERYALERT_INTERVAL = "quickmessage_interval_setting"; //$NON-NLS-1$
    public static final String KEY_LOWBATTERYALERT_RINGTONE = "quickmessage_ringtone"; //$NON-NLS-1$
    public static final String KEY_LOWBATTERYALERT_VIBRATE = "lowbatteryalert_vibrate"; //$NON-NLS-1$

    public static final String KEY_FULLYCHARGEDALERT = "fullychargedalert"; //$NON-NLS-1$
    public static final String KEY_FULLYCHARGEDALERT_LED = "fullychargedalert_led"; //$NON-NLS-1$
    public static final String KEY_FULLYCHARGEDALERT_RINGTONE = "fullychargedalert_ringtone"; //$NON-NLS-1$
    public static final String KEY_FULLYCHARGEDALERT_VIBRATE = "fullychargedalert_vibrate"; //$NON-NLS-1$
    public static final String KEY_FULLYCHARGEDALERT_ARMED = "fullychargedalert_armed"; //$NON-NLS-1$

    public static final String KEY_MISCELLANEOUS_SHARE = "share"; //$NON-NLS-1$
    public static final String KEY_MISCELLANEOUS_BATTERYUSE = "batteryuse"; //$NON-NLS-1$
    public static final String KEY_MISCELLANEOUS_CLEARCACHE = "clearcache"; //$NON-NLS-1$
    public static final String KEY_MISCELLANEOUS_PROVERSION = "proversion"; //$NON-NLS-1$

    public static final String KEY_LIFESAVERS_2GONLY = "2gonly"; //$NON-NLS-1$
    public static final String KEY_LIFESAVERS_BRIGHTNESS = "brightness"; //$NON-NLS-1$
    public static final String KEY_LIFESAVERS_WIFI = "wifi"; //$NON-NLS-1$
    public static final String KEY_LIFESAVERS_FLIGHTMODE = "flightmode"; //$NON-NLS-1$
    public static final String KEY_LIFESAVERS_TASKMANAGER = "taskmanager"; //$NON-NLS-1$

    /**
     * Opened both by the pro version preference and by the teaser dialog's "go to" button.
     */
    private static final Uri PRO_APPLICATION_MARKET_URI = Uri.parse("market://details?id=com.dranevo.batteryminder.donate"); //$NON-NLS-1$

    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Handed to LicenseChecker when it is built in onCreate.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY"; //$NON-NLS-1$

    private SharedPreferences mPreferences;
    private PackageManager mPackageManager;
    private NotificationManager mNotificationManager;
    private WifiManager mWifiManager;
    private Vibrator mVibrator;

    /**
     * Chooses the layout and the set of listeners in onCreate, gates the receivers and lifesaver
     * syncing, and is flipped by the key sequence in onKeyUp.
     */
    private boolean mProFeaturesEnabled;
    /**
     * Counts how many characters of the key sequence have been typed in a row, from 0 to 3. At 3
     * the next key decides the toggle.
     */
    private int mProFeaturesCodeDone = 0;

    /**
     * Built in onCreate on every build, but registered in onResume only when pro features are on.
     */
    private BroadcastReceiver mWifiBroadcastReceiver;
    private BroadcastReceiver mFlightmodeBroadcastReceiver;

    /**
     * Both are set only when the package name ends in "donate"; on other builds they stay null.
     */
    private LicenseChecker mLicenseChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPackageManager = getPackageManager();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Pro features are on if the package name ends in "donate", for example
        // "com.dranevo.batteryminder.donate", or if the stored flag is already true. Writing the
        // result back keeps the flag set for donate builds.
        mProFeaturesEnabled = getPackageName().matches("^.*donate$") || //$NON-NLS-1$
            mPreferences.getBoolean(KEY_PRO_FEATURES_ENABLED, false);
        mPreferences.edit().putBoolean(KEY_PRO_FEATURES_ENABLED, mProFeaturesEnabled).commit();
        // Shows or hides the WidgetPro component to match the flag. DONT_KILL_APP keeps the
        // running process alive while the component state changes.
        mPackageManager.setComponentEnabledSetting(new ComponentName(this, WidgetPro.class), mProFeaturesEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // The two layouts hold different keys. The pro branch below looks up the lifesaver keys
        // and the other branch the proversion key, so each branch must match the layout chosen
        // here or findPreference returns null.
        addPreferencesFromResource(mProFeaturesEnabled ? R.xml.settings_pro : R.xml.settings);
        // Without this, long presses on list rows would never reach onCreateContextMenu.
        registerForContextMenu(getListView());

        if(mProFeaturesEnabled) {
            findPreference(KEY_LIFESAVERS_2GONLY).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Launches the phone app's network settings by explicit class name. The
                        // catch covers devices where that activity does not exist.
                        startActivity(new Intent(Intent.ACTION_MAIN).setClassName("com.android.phone", "com.android.phone.Settings")); //$NON-NLS-1$ //$NON-NLS-2$
                    } catch(Exception e) {
                        Log.w(TAG, "Unable to launch mobile network settings activity"); //$NON-NLS-1$
                    }
                    return false;
                }
            });

            // updateScreenBrightness returns true only in manual brightness mode, so the slider is
            // disabled while automatic brightness is on.
            findPreference(KEY_LIFESAVERS_BRIGHTNESS).setEnabled(updateScreenBrightness());

            findPreference(KEY_LIFESAVERS_TASKMANAGER).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(Settings.this, TaskManager.class));
                    return false;
                }
            });
        } else {
            findPreference(KEY_MISCELLANEOUS_PROVERSION).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, PRO_APPLICATION_MARKET_URI));
                    } catch(Exception e) {
                        Log.w(TAG, "Unable to show application details in Android Market"); //$NON-NLS-1$
                    }
                    return false;
                }
            });
        }

        // The stored value must be a numeric string within the array's range; it is parsed and
        // used as an array index. With nothing stored, "1" selects the normal entry.
        findPreference(KEY_GENERAL_REFRESHMODE).setSummary(getResources().getStringArray(R.array.refreshmode_entries)[new Integer(mPreferences.getString(KEY_GENERAL_REFRESHMODE, Integer.toString(Settings.REFRESHMODE_NORMAL))).intValue()]);
        try {
            // The summary is only set once a choice has been stored. The try means a non-numeric
            // or out-of-range stored index costs just the summary, not the whole onCreate.
            if(mPreferences.contains(KEY_GENERAL_ONCLICKINTENT)) {
                findPreference(KEY_GENERAL_ONCLICKINTENT).setSummary(getResources().getStringArray(mProFeaturesEnabled ? R.array.onclickintent_pro_entries : R.array.onclickintent_entries)[new Integer(mPreferences.getString(KEY_GENERAL_ONCLICKINTENT, Integer.toString(Settings.INTENT_BATTERYMINDER_SETTINGS))).intValue()]);
            }
        } catch(Exception e) {
            Log.d(TAG, "Unable to set on click intent summary text"); //$NON-NLS-1$
        }

        // Both summaries are format strings filled with the raw stored string; "0" is used when
        // nothing is stored.
        findPreference(KEY_LOWBATTERYALERT_THRESHOLD).setSummary(String.format(getString(R.string.settings_lowbatteryalert_threshold_summary), mPreferences.getString(KEY_LOWBATTERYALERT_THRESHOLD, "0"))); //$NON-NLS-1$
        findPreference(KEY_LOWBATTERYALERT_INTERVAL).setSummary(String.format(getString(R.string.settings_lowbatteryalert_interval_summary), mPreferences.getString(KEY_LOWBATTERYALERT_INTERVAL, "0"))); //$NON-NLS-1$

        try {
            // An empty string means no ringtone and gives the generic summary. Otherwise the
            // summary is the ringtone's title from RingtoneManager. Any failure in that lookup is
            // caught and leaves the summary as it was.
            String ringtoneUriString = mPreferences.getString(KEY_LOWBATTERYALERT_RINGTONE, ""); //$NON-NLS-1$
            findPreference(KEY_LOWBATTERYALERT_RINGTONE).setSummary(ringtoneUriString != null && !ringtoneUriString.equals("") ? RingtoneManager.getRingtone(this, Uri.parse(ringtoneUriString)).getTitle(this) : getString(R.string.settings_lowbatteryalert_ringtone_summary)); //$NON-NLS-1$
        } catch(Exception e) {
            Log.d(TAG, "Unable to set low battery alert ringtone summary text"); //$NON-NLS-1$
        }
        // The listener saves the value itself and returns false, which tells the preference not to
        // store it again. The commit reaches onSharedPreferenceChanged, which has no branch for
        // ringtone keys and returns without a refresh.
        findPreference(KEY_LOWBATTERYALERT_RINGTONE).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    String ringtoneUriString = (String) newValue;
                    Uri ringtoneUri = Uri.parse(ringtoneUriString);
                    if(ringtoneUri == null) {
                        Log.w(TAG, "Unable to set low battery alert ringtone '" + ringtoneUriString + "'"); //$NON-NLS-1$
                    } else {
                        mPreferences.edit().putString(KEY_LOWBATTERYALERT_RINGTONE, ringtoneUriString).commit();
                        // An empty value means the user chose silence, so the generic summary
                        // replaces a title.
                        findPreference(KEY_LOWBATTERYALERT_RINGTONE).setSummary("".equals(ringtoneUriString) ? getString(R.string.settings_lowbatteryalert_ringtone_summary) : RingtoneManager.getRingtone(Settings.this, ringtoneUri).getTitle(Settings.this)); //$NON-NLS-1$
                        Log.i(TAG, "Low battery alert ringtone " + ("".equals(ringtoneUriString) ? "disabled" : "set to '" + RingtoneManager.getRingtone(Settings.this, ringtoneUri).getTitle(Settings.this) + "'") ); //$NON-NLS-1$
                    }
                } catch(Exception e) {
                    Log.d(TAG, "Unable to set low battery alert ringtone summary text"); //$NON-NLS-1$
                }
                return false;
            }
        });
        try {
            String ringtoneUriString = mPreferences.getString(KEY_FULLYCHARGEDALERT_RINGTONE, ""); //$NON-NLS-1$
            findPreference(KEY_FULLYCHARGEDALERT_RINGTONE).setSummary(ringtoneUriString != null && !ringtoneUriString.equals("") ? RingtoneManager.getRingtone(this, Uri.parse(ringtoneUriString)).getTitle(this) : getString(R.string.settings_fullychargedalert_ringtone_summary)); //$NON-NLS-1$
        } catch(Exception e) {
            Log.d(TAG, "Unable to set fully charged alert ringtone summary text"); //$NON-NLS-1$
        }
        // Works the same way as the low battery ringtone listener: it saves manually, updates the
        // summary, and returns false so the preference does not store the value a second time.
        findPreference(KEY_FULLYCHARGEDALERT_RINGTONE).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    String ringtoneUriString = (String) newValue;
                    Uri ringtoneUri = Uri.parse(ringtoneUriString);
                    if(ringtoneUri == null) {
                        Log.w(TAG, "Unable to set fully charged alert ringtone '" + ringtoneUriString + "'");
                    } else {
                        mPreferences.edit().putString(KEY_FULLYCHARGEDALERT_RINGTONE, ringtoneUriString).commit();
                        findPreference(KEY_FULLYCHARGEDALERT_RINGTONE).setSummary("".equals(ringtoneUriString) ? getString(R.string.settings_fullychargedalert_ringtone_summary) : RingtoneManager.getRingtone(Settings.this, ringtoneUri).getTitle(Settings.this)); //$NON-NLS-1$
                        Log.i(TAG, "Fully charged alert ringtone " + ("".equals(ringtoneUriString) ? "disabled" : "set to '" + RingtoneManager.getRingtone(Settings.this, ringtoneUri).getTitle(Settings.this) + "'") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                } catch(Exception e) {
                    Log.d(TAG, "Unable to set fully charged alert ringtone summary text"); //$NON-NLS-1$
                }
                return false;
            }
        });

        findPreference(KEY_MISCELLANEOUS_SHARE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sends plain-text subject and body through a chooser, so the user picks the
                // sharing app.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); //$NON-NLS-1$
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.settings_miscellaneous_share_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.settings_miscellaneous_share_text));
                startActivity(Intent.createChooser(sendIntent, getText(R.string.settings_miscellaneous_share_chooser_title)));
                return false;
            }
        });

        findPreference(KEY_MISCELLANEOUS_BATTERYUSE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The catch turns a missing battery usage screen into a long toast instead of
                    // a crash.
                    startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
                } catch(Exception e) {
                    Log.w(TAG, "Unable to launch battery use activity (requires Android 1.6 or later)"); //$NON-NLS-1$
                    Toast.makeText(Settings.this, R.string.settings_miscellaneous_batteryuse_availability, Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });

        findPreference(KEY_MISCELLANEOUS_CLEARCACHE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Asks for confirmation first; only the positive button clears anything.
                new AlertDialog.Builder(Settings.this)
                    .setTitle(getString(R.string.settings_miscellaneous_clearcache_confirm_title))
                    .setMessage(getString(R.string.settings_miscellaneous_clearcache_confirm_message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.settings_miscellaneous_clearcache_confirm_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Batteryminder.DatabaseHelper dh = new Batteryminder.DatabaseHelper(Settings.this);
                            synchronized(dh) {
                                try {
                                    SQLiteDatabase db = dh.getWritableDatabase();
                                    // Rows are deleted only when no thread holds the database
                                    // lock. Even when the delete is skipped, the preference keys
                                    // below are still removed and the success toast is shown.
                                    if(!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
                                        db.execSQL("delete from battery"); //$NON-NLS-1$
                                    }
                                    // The close is inside the try, so an SQLiteException from
                                    // opening the database skips both the delete and the close.
                                    db.close();
                                } catch(SQLiteException e) {}
                            }
                            // Drops the level entry time and both stored remaining-time estimates
                            // along with the table rows.
                            mPreferences.edit()
                                .remove(Settings.KEY_CURRENT_LEVEL_ENTRY_TIME)
                                .remove(Settings.KEY_REMAINING_TIME)
                                .remove(Settings.KEY_REMAINING_CHARGE_TIME)
                            .commit();
                            // Restarts the Batteryminder service only while monitoring is
                            // activated; when it is off, the cleared state waits until activation.
                            if(mPreferences.getBoolean(Settings.KEY_GENERAL_ACTIVATED, false)) {
                                startService(new Intent(Settings.this, Batteryminder.class));
                            }
                            Log.i(TAG, "Battery level data cleared by user");
                            Toast.makeText(Settings.this, getString(R.string.settings_miscellaneous_clearcache_success), Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
                return false;
            }
        });

        mWifiBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as WIFI_STATE_UNKNOWN.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // The checkbox is usable only in the settled enabled or disabled states, and
                // greyed out while Wi-Fi is switching or unknown.
                findPreference(KEY_LIFESAVERS_WIFI).setEnabled(wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_DISABLED);
            }
        };

        // Keeps the flight mode checkbox in step with the "state" extra of the system broadcast; a
        // missing extra counts as off.
        mFlightmodeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((CheckBoxPreference)findPreference(KEY_LIFESAVERS_FLIGHTMODE)).setChecked(intent.getBooleanExtra("state", false)); //$NON-NLS-1$
            }
        };

        // Uses the same package-name test as onStart, so the checker exists whenever onStart calls
        // it.
        if(getPackageName().matches("^.*donate$")) { //$NON-NLS-1$
            String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            mLicenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
            mLicenseCheckerCallback = new BatteryminderLicenseCheckerCallback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so preference changes are handled only while the
        // screen is in front.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        // Refreshed on every resume rather than in the change listener; the stored index must be
        // numeric and within the entries array.
        findPreference(KEY_GENERAL_STATUSBARICON_THEME).setSummary(getResources().getStringArray(R.array.statusbaricon_theme_entries)[new Integer(mPreferences.getString(KEY_GENERAL_STATUSBARICON_THEME, Integer.toString(Settings.THEME_CLASSIC))).intValue()]);
        if(mProFeaturesEnabled) {
            // The receivers are needed only for the lifesaver checkboxes, which exist only in the
            // pro layout.
            registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            registerReceiver(mFlightmodeBroadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        }

        if(mPreferences.getBoolean(KEY_GENERAL_ACTIVATED, false)) {
            // An explicit broadcast to UpdateManager, sent only while monitoring is activated.
            sendBroadcast(new Intent(this, UpdateManager.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Both receivers are registered only with pro features on. unregisterReceiver throws for a
        // receiver that was never registered, and the empty catch absorbs that.
        try {
            unregisterReceiver(mWifiBroadcastReceiver);
            unregisterReceiver(mFlightmodeBroadcastReceiver);
        } catch(Exception e) {}
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs the license check on every start of donate builds, not only on creation.
        if(getPackageName().matches("^.*donate$")) { //$NON-NLS-1$
            mLicenseChecker.checkAccess(mLicenseCheckerCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mLicenseChecker is null on builds whose package name does not end in "donate"; the catch
        // absorbs the resulting exception.
        try {
            mLicenseChecker.onDestroy();
        } catch(Exception e) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Re-reads the system state each time the window regains focus, for example after
        // returning from system settings. This keeps the lifesaver controls in step with changes
        // made elsewhere.
        if(hasFocus && mProFeaturesEnabled) {
            try {
                ((CheckBoxPreference)findPreference(KEY_LIFESAVERS_WIFI)).setChecked(mWifiManager.isWifiEnabled());
                ((CheckBoxPreference)findPreference(KEY_LIFESAVERS_FLIGHTMODE)).setChecked(android.provider.Settings.System.getInt(getContentResolver(), "airplane_mode_on", 0) == 1); //$NON-NLS-1$
                findPreference(KEY_LIFESAVERS_BRIGHTNESS).setEnabled(updateScreenBrightness());
            } catch(Exception e) {}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            case R.id.exit:
                // For a non-pro user who has not yet seen it, Exit shows the teaser instead of
                // closing. The teaser's close button then finishes the activity.
                if(!showProTeaser()) {
                    finish();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Finds the preference under the long press by rendering the adapter row at the
            // pressed position and reading its title TextView. Any failure, such as a menuInfo of
            // another type, lands in the catch.
            TextView preferenceTitle = ((TextView) getListView().getAdapter().getView(((AdapterView.AdapterContextMenuInfo) menuInfo).position, null, getListView()).findViewById(android.R.id.title));
            // Matches by displayed title against the same string resources, so only the Wi-Fi and
            // brightness rows get menu items.
            if(preferenceTitle.getText().equals(getString(R.string.settings_lifesavers_wifi))) {
                // The menu item ids reuse the string resource ids, and onContextItemSelected
                // switches on those same ids.
                menu.add(Menu.NONE, R.string.settings_lifesavers_wifi_contextmenu_settings, Menu.NONE, R.string.settings_lifesavers_wifi_contextmenu_settings);
                menu.add(Menu.NONE, R.string.settings_lifesavers_wifi_contextmenu_status, Menu.NONE, R.string.settings_lifesavers_wifi_contextmenu_status);
            } else if(preferenceTitle.getText().equals(getString(R.string.settings_lifesavers_brightness))) {
                menu.add(Menu.NONE, R.string.settings_lifesavers_brightness_contextmenu, Menu.NONE, R.string.settings_lifesavers_brightness_contextmenu);
            }
        } catch(Exception e) {
            Log.w(TAG, "Unable to create context menu"); //$NON-NLS-1$
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        try {
            switch(menuItem.getItemId()) {
                case R.string.settings_lifesavers_wifi_contextmenu_settings:
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    break;
                case R.string.settings_lifesavers_wifi_contextmenu_status:
                    // An IP address of 0 selects the disconnected message. Both messages get SSID,
                    // signal level 0 to 9 out of 10, link speed with units, dotted IP and MAC,
                    // with "-" when no MAC is known.
                    WifiInfo wifi = mWifiManager.getConnectionInfo();
                    try {
                        new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.settings_lifesavers_wifi_statusdialog_title))
                            .setMessage(getString(wifi.getIpAddress() == 0 ? R.string.settings_lifesavers_wifi_statusdialog_disconnected : R.string.settings_lifesavers_wifi_statusdialog_connected, 
                                    wifi.getSSID(), 
                                    WifiManager.calculateSignalLevel(wifi.getRssi(), 10), 10,
                                    wifi.getLinkSpeed(), WifiInfo.LINK_SPEED_UNITS,
                                    ipToString(wifi.getIpAddress()),
                                    wifi.getMacAddress() != null ? wifi.getMacAddress() : "-")) //$NON-NLS-1$
                            .setPositiveButton(R.string.settings_lifesavers_wifi_statusdialog_dismiss, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                 }
                            }).show();
                    } catch(Exception e) {}
                    break;
                case R.string.settings_lifesavers_brightness_contextmenu:
                    startActivity(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS));
                    break;
            }
        } catch(Exception e) {
            Log.w(TAG, "Unable to open context menu item"); //$NON-NLS-1$
        }
        // Each case falls through to the superclass, so its return value decides whether the
        // selection counts as consumed.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key == null) {
            return; // clear() reports no key since Android 11, as when the service drops old preferences
        } else if(key.equals(KEY_LIFESAVERS_WIFI)) {
            boolean wifiValue = sharedPreferences.getBoolean(key, true);
            // A checkbox change becomes a real Wi-Fi switch through WifiManager.
            mWifiManager.setWifiEnabled(wifiValue);
        } else if(key.equals(KEY_LIFESAVERS_FLIGHTMODE)) {
            boolean flightmodeValue = sharedPreferences.getBoolean(key, true);
            // Writes the system setting first, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with
            // the matching "state" extra.
            android.provider.Settings.System.putInt(getContentResolver(), "airplane_mode_on", flightmodeValue ? 1 : 0); //$NON-NLS-1$
            sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", flightmodeValue)); //$NON-NLS-1$
        } else if(key.equals(KEY_LIFESAVERS_BRIGHTNESS)) {
            // The preference holds a percent as a string. For example, "50" parses to 50; the
            // system value becomes round(50 × 255 / 100) = 128, and the window brightness becomes
            // 0.5.
            int value = Math.round(new Float(sharedPreferences.getString(key, "0")).floatValue()); //$NON-NLS-1$
            findPreference(KEY_LIFESAVERS_BRIGHTNESS).setSummary(String.format(getString(R.string.settings_lifesavers_brightness_summary), value));
            android.provider.Settings.System.putInt(getContentResolver(), "screen_brightness", Math.round(value * 255.0f / 100.0f)); //$NON-NLS-1$
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = value / 100.0f;
            getWindow().setAttributes(lp);
        } else if(key.equals(KEY_GENERAL_ACTIVATED)) {
            boolean value = sharedPreferences.getBoolean(key, true);
            // Activation enables or disables ActionReceiver, so the app's broadcast handling
            // follows the switch.
            mPackageManager.setComponentEnabledSetting(new ComponentName(this, ActionReceiver.class), value ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            if(mPreferences.getBoolean(KEY_WIDGET_ENABLED, false)) {
                // Lets the widget redraw for the new state, but only if a widget has been recorded
                // as enabled.
                sendBroadcast(new Intent(this, Widget.class));
            }
            if(!value) {
                // When deactivated, scheduled updates and every notification are cancelled. The
                // return skips the common refresh at the end.
                UpdateManager.cancelUpdates(this);
                mNotificationManager.cancelAll();
                return;
            } else {
                // On activation the level entry time restarts at the current elapsed time, and
                // both "since" times reset to 0.
                mPreferences.edit()
                    .putLong(Settings.KEY_CURRENT_LEVEL_ENTRY_TIME, SystemClock.elapsedRealtime())
                    .putLong(Settings.KEY_UNPLUGGED_SINCE, 0)
                    .putLong(Settings.KEY_FULLYCHARGED_SINCE, 0)
                .commit();
                // Execution then reaches the common tail, which sends a second UpdateManager
                // broadcast because activated is now true.
                sendBroadcast(new Intent(this, UpdateManager.class));
            }
        } else if(key.equals(KEY_GENERAL_AUTOSTART)) {
            // Autostart is implemented by enabling or disabling BootReceiver. The return after
            // logging skips the common refresh.
            mPackageManager.setComponentEnabledSetting(new ComponentName(this, BootReceiver.class), sharedPreferences.getBoolean(key, true) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Log.i(TAG, "Autostart " + (sharedPreferences.getBoolean(key, true) ? "enabled" : "disabled") + " by user"); //$NON-NLS-1$
            return;
        } else if(key.equals(KEY_GENERAL_REFRESHMODE)) {
            // Reads the new value back through mPreferences and maps it to its display entry for
            // the summary and the log.
            String value = getResources().getStringArray(R.array.refreshmode_entries)[new Integer(mPreferences.getString(KEY_GENERAL_REFRESHMODE, Integer.toString(Settings.REFRESHMODE_NORMAL))).intValue()];
            findPreference(KEY_GENERAL_REFRESHMODE).setSummary(value);
            sendBroadcast(new Intent(this, UpdateManager.class));
            Log.i(TAG, "Refresh mode set to '" + value + "' by user"); //$NON-NLS-1$
        } else if(key.equals(KEY_GENERAL_STATUSBARICON)) {
            if(!sharedPreferences.getBoolean(key, true)) {
                // Turning the icon off clears all of this app's notifications immediately; turning
                // it on waits for the refresh below.
                mNotificationManager.cancelAll();
            }
            Log.i(TAG, "Status bar icon " + (sharedPreferences.getBoolean(key, true) ? "enabled" : "disabled") + " by user" ); //$NON-NLS-1$
        } else if(key.equals(KEY_GENERAL_ONCLICKINTENT)) {
            String value = getResources().getStringArray(mProFeaturesEnabled ? R.array.onclickintent_pro_entries : R.array.onclickintent_entries)[new Integer(mPreferences.getString(KEY_GENERAL_ONCLICKINTENT, Integer.toString(Settings.INTENT_BATTERYMINDER_SETTINGS))).intValue()];
            findPreference(KEY_GENERAL_ONCLICKINTENT).setSummary(value);
            Log.i(TAG, "On click intent set to '" + value + "'"); //$NON-NLS-1$
        } else if(key.equals(KEY_GENERAL_INVERTEDTEXT)) {
            Log.i(TAG, "Inverted text color " + (sharedPreferences.getBoolean(key, true) ? "enabled" : "disabled") + " by user"); //$NON-NLS-1$
        } else if(key.equals(KEY_GENERAL_MOMENTARYESTIMATES)) {
            // Sets the recalculate flag. That commit re-enters this listener and lands in the
            // final else, which ends the nested call.
            mPreferences.edit().putBoolean(Settings.KEY_RECALCULATE_REMAINING_TIME, true).commit();
            Log.i(TAG, "Momentary time estimates " + (sharedPreferences.getBoolean(key, true) ? "enabled" : "disabled") + " by user"); //$NON-NLS-1$
        } else if(key.equals(KEY_GENERAL_NOTIFICATIONCONTENT) || key.equals(KEY_GENERAL_BATTERYHEALTH) || key.equals(KEY_GENERAL_FAHRENHEITDEGREES)) {
            // These only need the refresh below
        } else if(key.equals(KEY_LOWBATTERYALERT)) {
            // Each low battery alert change resets the stored alert level to SCALE_MAX.
            mPreferences.edit().putInt(KEY_LOWBATTERYALERT_LEVEL, Settings.SCALE_MAX).commit();
            Log.i(TAG, "Low battery alert " + (sharedPreferences.getBoolean(key, true) ? "enabled" : "disabled") + " by user"); //$NON-NLS-1$
        } else if(key.equals(KEY_LOWBATTERYALERT_THRESHOLD)) {
            findPreference(KEY_LOWBATTERYALERT_THRESHOLD).setSummary(String.format(getString(R.string.settings_lowbatteryalert_threshold_summary), sharedPreferences.getString(key, "0"))); //$NON-NLS-1$
            mPreferences.edit().putInt(KEY_LOWBATTERYALERT_LEVEL, Settings.SCALE_MAX).commit();
            Log.i(TAG, "Low battery alert threshold set to " + sharedPreferences.getString(key, "0") + "%"); //$NON-NLS-1$
        } else if(key.equals(KEY_LOWBATTERYALERT_INTERVAL)) {
            findPreference(KEY_LOWBATTERYALERT_INTERVAL).setSummary(String.format(getString(R.string.settings_lowbatteryalert_interval_summary), sharedPreferences.getString(key, "0"))); //$NON-NLS-1$
            mPreferences.edit().putInt(KEY_LOWBATTERYALERT_LEVEL, Settings.SCALE_MAX).commit();
            Log.i(TAG, "Low battery alert interval set to " + sharedPreferences.getString(key, "0") + "%"); //$NON-NLS-1$
        } else if(key.equals(KEY_LOWBATTERYALERT_VIBRATE)) {
            if(sharedPreferences.getBoolean(key, false)) {
                // Plays the pattern once as a preview, only when the option is switched on.
                mVibrator.vibrate(VIBRATE_PATTERN, -1);
            }
        } else if(key.equals(KEY_FULLYCHARGEDALERT)) {
            // The armed flag copies the enabled state, so enabling the alert also arms it.
            sharedPreferences.edit().putBoolean(KEY_FULLYCHARGEDALERT_ARMED, sharedPreferences.getBoolean(key, true)).commit();
            Log.i(TAG, "Fully charged alert " + (sharedPreferences.getBoolean(key, true) ? "enabled" : "disabled") + " by user"); //$NON-NLS-1$
        } else if(key.equals(KEY_FULLYCHARGEDALERT_VIBRATE)) {
            if(sharedPreferences.getBoolean(key, false)) {
                mVibrator.vibrate(VIBRATE_PATTERN, -1);
            }
        } else {
            // Unhandled keys return without a refresh. These include the ringtone keys and the
            // keys this method writes itself, which stops those nested commits from recursing.
            return;
        }

        // Common tail for the handled keys that do not return early: refresh through UpdateManager
        // when monitoring is active.
        if(mPreferences.getBoolean(KEY_GENERAL_ACTIVATED, false)) {
            sendBroadcast(new Intent(this, UpdateManager.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back, not auto-repeats, can trigger the teaser. Returning true
        // then consumes the key, so the activity stays open behind the dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && showProTeaser()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Typing a key code derived from the version name and code toggles the pro features
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Example: version name "2.5.1" with version code 37 gives code {2, 5, 1, 7}. Typing "c",
        // "f", "b" (each letter is 'a' plus the digit) advances the counter to 3, and typing "7"
        // then flips the pro flag.
        try {
            char[] pattern = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j'};
            PackageInfo packageInfo = mPackageManager.getPackageInfo(getPackageName(), 0);
            String packageVersionCodeString = "" + packageInfo.versionCode; //$NON-NLS-1$
            String[] packageVersionParts = packageInfo.versionName.split("\\."); //$NON-NLS-1$
            // Only three-part version names build a code; any other form leaves the counter
            // untouched. Each part must be numeric.
            if(packageVersionParts.length == 3) {
                int[] code = {new Integer(packageVersionParts[0]) % 10, new Integer(packageVersionParts[1]) % 10, new Integer(packageVersionParts[2]) % 10, new Integer(packageVersionCodeString.substring(packageVersionCodeString.length() - 1, packageVersionCodeString.length()))};
                // The fourth key is compared with the last digit of the version code itself, not
                // with a letter. The counter resets whether or not it matches.
                if(mProFeaturesCodeDone == 3) {
                    mProFeaturesCodeDone = 0;
                    if(new Character((char)event.getUnicodeChar()).equals(new Character((code[3] + "").charAt(0)))) {
                        mProFeaturesEnabled = !mProFeaturesEnabled;
                        mPreferences.edit().putBoolean(KEY_PRO_FEATURES_ENABLED, mProFeaturesEnabled).commit();
                        // Clearing the teaser flag lets the teaser appear again once pro features
                        // are off.
                        mPreferences.edit().putBoolean(KEY_PRO_TEASER_SHOWN, false).commit();
                        Log.i(TAG, "Pro features " + (mProFeaturesEnabled ? "enabled" : "disabled") + " by user");
                        Toast.makeText(this, "Pro features: " + (mProFeaturesEnabled ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
                        // The layout and listeners follow the new flag only when the activity is
                        // created again, so the screen is closed here.
                        finish();
                    }
                } else if(new Character((char) event.getUnicodeChar()).charValue() == pattern[code[mProFeaturesCodeDone]]) {
                    mProFeaturesCodeDone++;
                } else if(new Character((char) event.getUnicodeChar()).charValue() == pattern[code[0]]) {
                    mProFeaturesCodeDone = 1;
                } else {
                    mProFeaturesCodeDone = 0;
                }
            }
        } catch(PackageManager.NameNotFoundException e) {}
        return super.onKeyUp(keyCode, event);
    }

    private boolean updateScreenBrightness() {
        boolean result = false;
        try {
            // Mode 0 is manual brightness; any other mode, or a missing setting read as 0 only
            // when absent, decides the result.
            if(android.provider.Settings.System.getInt(getContentResolver(), "screen_brightness_mode", 0) == 0) { //$NON-NLS-1$
                // Converts the system's 0 to 255 range to a percent; for example 128 becomes
                // round(50.2) = 50.
                int value = Math.round(android.provider.Settings.System.getInt(getContentResolver(), "screen_brightness", 0) / 255.0f * 100.0f); //$NON-NLS-1$
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = value / 100.0f;
                getWindow().setAttributes(lp);
                // Stores the percent as a string, the form the brightness branch of
                // onSharedPreferenceChanged parses.
                mPreferences.edit().putString(Settings.KEY_LIFESAVERS_BRIGHTNESS, "" + value).commit(); //$NON-NLS-1$
                findPreference(KEY_LIFESAVERS_BRIGHTNESS).setSummary(String.format(getString(R.string.settings_lifesavers_brightness_summary), value));
                result = true;
            } else {
                findPreference(KEY_LIFESAVERS_BRIGHTNESS).setSummary(String.format(getString(R.string.settings_lifesavers_brightness_auto_summary)));
            }
        } catch(Exception e) {}
        return result;
    }

    private boolean showProTeaser() {
        boolean result = false;
        // Shows at most once per stored flag and never with pro features on. The flag is written
        // as soon as the dialog is shown, not when it is answered.
        if(!mProFeaturesEnabled && !mPreferences.getBoolean(Settings.KEY_PRO_TEASER_SHOWN, false)) {
            // setCancelable(false) means Back cannot dismiss it. Close finishes the activity,
            // while the store button leaves the screen open.
            new AlertDialog.Builder(Settings.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.settings_proteaser_confirm_title))
                .setMessage(getString(R.string.settings_proteaser_confirm_message))
                .setCancelable(false)
                .setPositiveButton(R.string.settings_proteaser_confirm_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                }).setNegativeButton(R.string.settings_proteaser_confirm_goto, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, PRO_APPLICATION_MARKET_URI));
                        } catch(Exception e) {
                            Log.w(TAG, "Unable to show application details in Android Market"); //$NON-NLS-1$
                        }
                    }
                }).show();
            mPreferences.edit().putBoolean(KEY_PRO_TEASER_SHOWN, true).commit();
            // True tells the callers that the dialog took over, so they neither finish nor pass on
            // the Back key.
            result = true;
        }
        return result;
    }

    private String ipToString(int ip) {
        String string = "";
        if(ip != 0) {
            string = String.format("%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        }
        return string;
    }

    /**
     * The license library may call these methods off the UI thread, so preference and dialog work
     * is posted with runOnUiThread. A finishing activity ignores the result.
     */
    private class BatteryminderLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
            if(Settings.this.isFinishing()) {
                return;
            }
            Settings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A valid license re-enables the activation switch.
                    Settings.this.findPreference(Settings.KEY_GENERAL_ACTIVATED).setEnabled(true);
                }
            });
        }

        public void dontAllow() {
            if(Settings.this.isFinishing()) {
                return;
            }
            Settings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Locks the activation switch and stores activated as false. That commit
                    // reaches onSharedPreferenceChanged if the listener is registered, which
                    // disables ActionReceiver and cancels updates.
                    Settings.this.findPreference(Settings.KEY_GENERAL_ACTIVATED).setEnabled(false);
                    Settings.this.mPreferences.edit().putBoolean(Settings.KEY_GENERAL_ACTIVATED, false).commit();
                    Log.w(TAG, "Batteryminder core functionality disabled due to bad license");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Settings.this)
                        .setTitle(R.string.unlicensed_dialog_title)
                        .setMessage(R.string.unlicensed_dialog_message)
                        .setPositiveButton(R.string.unlicensed_dialog_market, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the store page for this package through a plain
                                // ACTION_VIEW link.
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName())); //$NON-NLS-1$
                                startActivity(marketIntent);                    
                            }
                        })
                        .setNegativeButton(R.string.unlicensed_dialog_quit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    dialog.show();
                }
            });
        }

        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            if(Settings.this.isFinishing()) {
                return;
            }
            // Errors are only logged, which leaves the activation preference in whatever state it
            // already had.
            Log.w(TAG, "Error (" + errorCode.name() + ") checking application license");
        }
    }
}
