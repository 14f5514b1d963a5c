package com.dranevo.batteryminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Batteryminder extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public static final int BATTERY_PLUGGED_NONE = 0;
	public static final int HIGH_TEMP_THRESHOLD = 50;
	
	public static final String EXTRA_REMAINING_TIME_ESTIMATE = "remaining_time_estimate";
	public static final String EXTRA_REMAINING_CHARGE_TIME_ESTIMATE = "remaining_charge_time_estimate";
	
	private static final int BATTERY_LEVEL_NOTIFICATION = 1;
	private static final int[] STATUSBAR_ICON_THEMES = { R.drawable.statusbar_icon_classic,
		R.drawable.statusbar_icon_batterypercentage, R.drawable.statusbar_icon_futura, R.drawable.statusbar_icon_plaintext,
		R.drawable.statusbar_icon_whitetext, R.drawable.ic_stat_notify_invisible, R.drawable.statusbar_icon_cartoon,
		R.drawable.statusbar_icon_coloredclassics, R.drawable.statusbar_icon_blackwhite, R.drawable.ic_stat_notify_gingerbread };
	
	private WifiManager mWifiManager;
	private TelephonyManager mTelephonyManager;
	private NotificationManager mNotificationManager;
	private SharedPreferences mPreferences;
	private Notification mNotification;
	private PendingIntent mNotificationIntent;
    private DatabaseHelper mDatabaseHelper;
	
	private static final String TAG = "Batteryminder";
	private static final int MIN_DB_ENTRY_COUNT = 5;
	private static final int DAYS_OF_HISTORY = 60;
	private static final int DISCHARGE_RATE_TIME_DELTA = 60; // minutes
	private static final int DEFAULT_TIME_ESTIMATE = 79200; // 22 hours
	private static final int DEFAULT_TIME_ESTIMATE_DEVIATION_FACTOR = 4;
	private static final int DEFAULT_DISCHARGE_RATE = 4; // 4 %/h
	private static final int DEFAULT_CHARGE_TIME_ESTIMATE_AC = 7200; // 2 hours
	private static final int DEFAULT_CHARGE_TIME_ESTIMATE_USB = 14400; // 4 hours
	private static final int DEFAULT_CHARGE_TIME_ESTIMATE_DEVIATION_FACTOR = 8;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mDatabaseHelper = new DatabaseHelper(this);
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Runs only once per installed version code, because the stored code is raised to the
			// current one further down. Each block keyed on an older version compares against the
			// value stored before that update, so one upgrade can apply several migrations in a
			// row.
			if (packageInfo.versionCode > mPreferences.getInt("versioncode", 0)) {
				// Clear preferences saved by old versions
				if (mPreferences.getInt("versioncode", 0) < 18) {
					Log.d(TAG, "Clearing old preferences in order to avoid backwards compatibility issues");
					mPreferences.edit().clear().commit();
				}
				
				// Change the state of the profeatures_enabled setting based on if we are running the donate version of Batteryminder
				if (mPreferences.getInt("versioncode", 0) < 34) {
					Log.d(TAG, "Updating feature set");
					mPreferences.edit().putBoolean("profeatures_enabled", getPackageName().matches("^.*donate$")).commit();
				}
				
				// Write debug message
				Log.d(TAG, "Registering new version of Batteryminder: " + packageInfo.versionName);

				// Save the current version in the preferences
				mPreferences.edit().putInt("versioncode", packageInfo.versionCode).commit();

				// Make sure tease is active if features are disabled
				if (mPreferences.getBoolean("profeatures_enabled", true) == false)
					mPreferences.edit().putBoolean("proteaser_shown", false).commit();
				
				// Make sure remaining time estimates are recalculated
				mPreferences.edit().putBoolean("recalculate", true).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Unable to register new version of Batteryminder");			
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // Get the current time
        final long realtime = SystemClock.elapsedRealtime();
        
        // Get the current states of the battery
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Converts the raw reading to a whole percentage with integer division, so it rounds down;
        // for example, a raw level of 150 on a scale of 200 gives 75.
        final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        final int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BATTERY_PLUGGED_NONE);
        final int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		final int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		final int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        
        // Get the previous level and update the stored values if needed
        final int previousLevel = mPreferences.getInt("batterylevel", -1);
        mPreferences.edit().putInt("batterylevel", level).commit();
        
        // Get the previous plugged state and update the stored values if needed
        final int previousPlugged = mPreferences.getInt("plugged", BATTERY_PLUGGED_NONE);
        mPreferences.edit().putInt("plugged", plugged).commit();
        
        // Update the battery temperature state
        mPreferences.edit().putInt("batterytemperature", temperature).commit();
        
        // Get the real time when the level or the charging state changed and update the stored values if needed
        final long levelChangedRealtime = (level != previousLevel || plugged != previousPlugged ? realtime : mPreferences.getLong("levelrealtime", realtime));
        mPreferences.edit().putLong("levelrealtime", levelChangedRealtime).commit();
        
        // Get the time when power was removed and update the stored values if needed
        final long unpluggedSince = mPreferences.getLong("unpluggedsince", 0);
        // Is refreshed on every start while power is connected, so after unplugging it holds the
        // last moment the device was seen plugged in. "Unplugged since" and "unplugged for" are
        // read from it.
        if (plugged != BATTERY_PLUGGED_NONE) {
        	mPreferences.edit().putLong("unpluggedsince", System.currentTimeMillis()).commit();
        }
        
        // Reset the time when the battery was last fully charged
        else if (level < 100) {
        	mPreferences.edit().putLong("fullychargedsince", 0).commit();
        }
        
        // Get the previous battery drainers and update the stored value if needed
        final String lastDrainers = mPreferences.getString("drainers", "");
        final String drainers = getCurrentDrainers();
        mPreferences.edit().putString("drainers", drainers).commit();
        
        // Set some properties that might be used by the alerts
		Uri notificationRingtone = null;
		long[] notificationVibrate = null;
		boolean notificationLed = false;
        
        // React to a change in battery level
		if (level != previousLevel) {
			switch (plugged) {
				// React to the usage of battery power
				case BATTERY_PLUGGED_NONE:
					// Both values are stored as strings by list preferences and parsed here; the
					// interval is used as a divisor further down.
					int threshold = new Integer(mPreferences.getString("quickmessage_threshold_setting", "1"));
					int interval = new Integer(mPreferences.getString("quickmessage_interval_setting", "1"));
					
					// React to battery discharge
					if (level < previousLevel) {
						// Evaluate if a low battery alert should be delivered
						if (mPreferences.getBoolean("lowbatteryalert", false)) {
							int lowBatteryAlertLevel = mPreferences.getInt("lowbatteryalert_level", Settings.SCALE_MAX);
						
							// Alerts only at or below the threshold, and only once the level has
							// fallen at least one interval below the level of the previous alert.
							if (level <= threshold && lowBatteryAlertLevel - level >= interval) {
								Toast.makeText(this, String.format(getString(R.string.lowbatteryalert), level), Toast.LENGTH_LONG).show();
								
								//Update notification parameters
								notificationRingtone = Uri.parse(mPreferences.getString("quickmessage_ringtone", ""));
								if (mPreferences.getBoolean("lowbatteryalert_vibrate", false))
									notificationVibrate = Settings.VIBRATE_PATTERN;
								if (mPreferences.getBoolean("lowbatteryalert_led", false))
									notificationLed = true;
								
								// Update the low battery notification level; start interval after the current level
								mPreferences.edit().putInt("lowbatteryalert_level", threshold - ((threshold - level) / interval * interval)).commit();
								Log.i(TAG, "Low battery alert delivered at battery level " + level + (level != mPreferences.getInt("lowbatteryalert_level", Settings.SCALE_MAX) ? " (instead of " + mPreferences.getInt("lowbatteryalert_level", Settings.SCALE_MAX) + ")" : ""));
							}
						}
					}
				
					// React to battery charge
					else {
						// Update the low battery notification level; start interval after the current level
						mPreferences.edit().putInt("lowbatteryalert_level", threshold - ((threshold - level) / interval * interval)).commit();
					}
					
					// Reset the fully charged alert so it will be delivered again when AC or USB power is reconnected
					mPreferences.edit().putBoolean("fullychargedalert_armed", true).commit();
					break;
				
				// React to battery charge (AC and USB)
				case BatteryManager.BATTERY_PLUGGED_AC:
				case BatteryManager.BATTERY_PLUGGED_USB:					
					// Evaluate if a fully charged alert should be delivered or if the fully charged free text should be updated
					if (level >= 100) {
						// Deliver the fully charged alert if it's enabled and armed
						if (mPreferences.getBoolean("fullychargedalert", false) && mPreferences.getBoolean("fullychargedalert_armed", true)) {
							Toast.makeText(this, getString(R.string.fullychargedalert), Toast.LENGTH_LONG).show();
							
							// Update notification parameters
							notificationRingtone = Uri.parse(mPreferences.getString("fullychargedalert_ringtone", ""));
							if (mPreferences.getBoolean("fullychargedalert_vibrate", false))
								notificationVibrate = Settings.VIBRATE_PATTERN;
							if (mPreferences.getBoolean("fullychargedalert_led", false))
								notificationLed = true;
							
							// Disarm the fully charged alert
							mPreferences.edit().putBoolean("fullychargedalert_armed", false).commit();
							Log.i(TAG, "Fully charged alert delivered");
						}
						
						// Update the time when the battery was last fully charged
						mPreferences.edit().putLong("fullychargedsince", System.currentTimeMillis()).commit();
					}
					
					break;
			}
		}
		
		final Uri alertRingtone = notificationRingtone;
		final long[] alertVibrate = notificationVibrate;
		final boolean alertLed = notificationLed;
		
		// Launch a new thread for calculating estimates and updating the notification
		new Thread(new Runnable() {
			public void run() {
				SQLiteDatabase database = null;
				
		    	// Every start spawns its own thread, so this lock on the shared helper keeps the
		    	// record bookkeeping and the estimates from running twice at the same time.
		    	try { synchronized (mDatabaseHelper) {
					database = mDatabaseHelper.getWritableDatabase();

						// Normal conditions
						if (drainers.equals(lastDrainers) == true && plugged == previousPlugged) {
							// Evaluate if we should store a new battery entry in the database
							// React to battery discharge while not charging
							if (((plugged == BATTERY_PLUGGED_NONE && level < previousLevel) ||
							// React to battery charge
							(plugged != BATTERY_PLUGGED_NONE && level > previousLevel)) &&
							// Skip queued up entries
							levelChangedRealtime <= realtime) {
								// Delete all but the latest zero time entry
								database.execSQL(DatabaseHelper.DB_QUERY_DELETE_OBSOLETE_RECORDS);
								
								// Set duration for all currently stored zero time entries
								database.execSQL(String.format(DatabaseHelper.DB_QUERY_UPDATE_DURATION, Math.abs(previousLevel - level)));
								
								// Delete all records that are older than 60 days
								database.execSQL(DatabaseHelper.DB_QUERY_DELETE_OLD_RECORDS);
								
								// Add a new zero entry to the database
								database.execSQL(String.format(DatabaseHelper.DB_QUERY_INSERT_NEW_RECORD, level, drainers, plugged, temperature));
							}
						}
						// Drainers or charging state changed
						else {
							// Remove all existing zero time entries
							database.execSQL(DatabaseHelper.DB_QUERY_DELETE_DURATION_ZERO);
							
							// Add a new zero entry to the database
							database.execSQL(String.format(DatabaseHelper.DB_QUERY_INSERT_NEW_RECORD, level, drainers, plugged, temperature));
						}
					
						// Get the discharge rate for the last DISCHARGE_RATE_TIME_DELTA minutes
						Cursor dischargeCursor = database.rawQuery(String.format(DatabaseHelper.DB_QUERY_SELECT_DISCHARGE_PER_HOUR, plugged), null);
						
						// Extract the discharge rate and store it in preferences if it exists
						if (dischargeCursor != null) {
							// The query returns at most one row. The rate is kept only when it is
							// positive, so the stored value is left alone when the window has too
							// few readings to measure a fall.
							if (dischargeCursor.moveToFirst()) {
								float dischargeRate = dischargeCursor.getFloat(0);
								// Round the value to 2 decimal places and store it
								dischargeRate = (float)Math.round(dischargeRate * 100) / 100;
								if (dischargeRate > 0)
									mPreferences.edit().putFloat("dischargerate", dischargeRate).commit();
							}
							
							// Close the cursor
							dischargeCursor.close();
						}
						
						// Estimate the remaining battery time if app is freshly started or if other properties have changed
						if (level != previousLevel || drainers.equals(lastDrainers) == false || mPreferences.getBoolean("recalculate", false) == true) {
							// Build a list of stored items that represents how much time that is left at the various values
							Cursor remainingTimeCursor = database.rawQuery(String.format(mPreferences.getBoolean("momentaryestimates", false) == true ? 
									DatabaseHelper.DB_QUERY_SELECT_REMAINING_TIME_MOMENTARY : DatabaseHelper.DB_QUERY_SELECT_REMAINING_TIME_AVERAGE, level), null);
							
							// Iterate the items ordered by descending duration; the last usable item wins
							long estimatedTimeRemaining = 0;
							if (remainingTimeCursor != null) {
								if (remainingTimeCursor.moveToFirst()) {
									final int drainersColumn = remainingTimeCursor.getColumnIndex(DatabaseHelper.DatabaseColumns.DRAINERS);
									final int durationColumn = remainingTimeCursor.getColumnIndex(DatabaseHelper.DatabaseColumns.DURATION);
									final int levelColumn = remainingTimeCursor.getColumnIndex(DatabaseHelper.DatabaseColumns.LEVEL);
									
									do {
										// Require at least the minimum number of levels to be recorded in order to use the item
										if (remainingTimeCursor.getInt(levelColumn) >= MIN_DB_ENTRY_COUNT) {
											if (mPreferences.getBoolean("momentaryestimates", false) == true) {
												// Only use the estimate if the item matches the current drainers
												if (remainingTimeCursor.getString(drainersColumn).equals(drainers) == true) {
													estimatedTimeRemaining = remainingTimeCursor.getLong(durationColumn); 
												}
											} else {
												// Always use the estimate
												estimatedTimeRemaining = remainingTimeCursor.getLong(durationColumn);
											}
										}
									} while (remainingTimeCursor.moveToNext());
								}
								remainingTimeCursor.close();
							}
							
							// Define the highest and the lowest possible value based on a default estimate 
							final long highestEstimate = (long)(DEFAULT_TIME_ESTIMATE * ((float)level / 100)) * DEFAULT_TIME_ESTIMATE_DEVIATION_FACTOR;
							final long lowestEstimate = (long)(DEFAULT_TIME_ESTIMATE * ((float)level / 100)) / DEFAULT_TIME_ESTIMATE_DEVIATION_FACTOR;
							
							// Either apply default estimate when no estimate could be found or cap the estimate within the defined boundaries
							if (estimatedTimeRemaining == 0)
								estimatedTimeRemaining = (long)(DEFAULT_TIME_ESTIMATE * ((float)level / 100));
							else if (estimatedTimeRemaining < lowestEstimate)
								estimatedTimeRemaining = lowestEstimate;
							else if (estimatedTimeRemaining > highestEstimate)
								estimatedTimeRemaining = highestEstimate;
							
							// Store the estimate in the application preferences
							mPreferences.edit().putLong("remainingtime", estimatedTimeRemaining).commit();
						}
						
						// Estimate the charge time remaining if connected to power and if:
						// the battery level has changed
						// the battery drainers has changed
						// the battery charging state has changed
						// or if a recalculation was requested
						if ((plugged != BATTERY_PLUGGED_NONE && (level != previousLevel || drainers.equals(lastDrainers) == false || plugged != previousPlugged)) || mPreferences.getBoolean("recalculate", false) == true) {
							// Build a list of stored items that represents how much time that is left at the various values
							Cursor chargeCursor = database.rawQuery(String.format(mPreferences.getBoolean("momentaryestimates", false) == true ?
									DatabaseHelper.DB_QUERY_SELECT_REMAINING_CHARGE_TIME_MOMENTARY : DatabaseHelper.DB_QUERY_SELECT_REMAINING_CHARGE_TIME_AVERAGE, 100, level, plugged), null);
							
							// Iterate the items ordered by descending duration; the last usable item wins
							long estimatedTimeRemaining = 0;
							if (chargeCursor != null) {
								if (chargeCursor.moveToFirst()) {
									final int drainersColumn = chargeCursor.getColumnIndex(DatabaseHelper.DatabaseColumns.DRAINERS);
									final int durationColumn = chargeCursor.getColumnIndex(DatabaseHelper.DatabaseColumns.DURATION);
									final int levelColumn = chargeCursor.getColumnIndex(DatabaseHelper.DatabaseColumns.LEVEL);
									
									do {
										// Require at least the minimum number of levels to be recorded in order to use the item
										if (chargeCursor.getInt(levelColumn) >= MIN_DB_ENTRY_COUNT) {
											if (mPreferences.getBoolean("momentaryestimates", false) == true) {
												// Only use the estimate if the item matches the current drainers
												if (chargeCursor.getString(drainersColumn).equals(drainers) == true) {
													estimatedTimeRemaining =  chargeCursor.getLong(durationColumn);
												}
											} else {
												// Always use estimate
												estimatedTimeRemaining =  chargeCursor.getLong(durationColumn); 
											}
										}
									} while (chargeCursor.moveToNext());
								}
								chargeCursor.close();
							}
							
							// Define the highest and the lowest possible value based on a default estimate 
							final long highestEstimate = (long)((plugged == BatteryManager.BATTERY_PLUGGED_AC ? DEFAULT_CHARGE_TIME_ESTIMATE_AC : DEFAULT_CHARGE_TIME_ESTIMATE_USB) * ((float)(100 - level) / 100)) * DEFAULT_CHARGE_TIME_ESTIMATE_DEVIATION_FACTOR;
							final long lowestEstimate = (long)((plugged == BatteryManager.BATTERY_PLUGGED_AC ? DEFAULT_CHARGE_TIME_ESTIMATE_AC : DEFAULT_CHARGE_TIME_ESTIMATE_USB) * ((float)(100 - level) / 100)) / DEFAULT_CHARGE_TIME_ESTIMATE_DEVIATION_FACTOR;
							
							// Either apply default estimate when no estimate could be found or cap the estimate within the defined boundaries
							if (estimatedTimeRemaining == 0)
								estimatedTimeRemaining = (long)((plugged == BatteryManager.BATTERY_PLUGGED_AC ? DEFAULT_CHARGE_TIME_ESTIMATE_AC : DEFAULT_CHARGE_TIME_ESTIMATE_USB) * ((float)(100 - level) / 100));
							else if (estimatedTimeRemaining < lowestEstimate)
								estimatedTimeRemaining = lowestEstimate;
							else if (estimatedTimeRemaining > highestEstimate)
								estimatedTimeRemaining = highestEstimate;
							
							// Store the estimate in the application preferences
							mPreferences.edit().putLong("remainingchargetime", estimatedTimeRemaining).commit();
						}
						
						// Disarm the recalculate flag
						mPreferences.edit().putBoolean("recalculate", false).commit();
				}
				}
				catch (Exception exception) {
					exception.printStackTrace();
				}
		    
		    	// Close database handler
		    	synchronized (mDatabaseHelper) {
		    		if (database != null && database.isOpen())
		    			database.close();
		    	}
				
				final long batteryTimeRemaining = mPreferences.getLong("remainingtime", 0);
				final long chargeTimeRemaining = mPreferences.getLong("remainingchargetime", 0);
				final float dischargeRate = mPreferences.getFloat("dischargerate", DEFAULT_DISCHARGE_RATE);
				
				long timeRemaining = batteryTimeRemaining;
				long timeRemainingToCharge = chargeTimeRemaining;
				
				// Update notification if the master switch allows it
				if (mPreferences.getBoolean("activated", true) == true && mPreferences.getBoolean("statusbaricon", true) == true) {
					// Update the battery time remaining estimate
					if (levelChangedRealtime > 0 && levelChangedRealtime <= realtime) {
						long delta = (realtime - levelChangedRealtime) / 1000;
						if (plugged == BATTERY_PLUGGED_NONE && level > 0) {
							// Cap the delta so that the timeRemaining isn't dropped all the way to zero
							long maxDelta = 5 * batteryTimeRemaining / level;
			        		delta = delta > maxDelta ? maxDelta : delta;
			        		timeRemaining -= delta;
						}
						else
							timeRemainingToCharge -= delta;
					}
					
					String title = "";
					String text = "";
					
					// Assemble notification info-bar if the profeatures are enabled
					if (mPreferences.getBoolean("profeatures_enabled", false) == true) {
						// A missing setting falls back to level, time remaining, unplugged since
						// and the charge line, in that order.
						String[] notificationContentSetting = ListPreferenceMultiSelect.parseStoredValue(mPreferences.getString("notificationcontent", null));
						
						// Add default values if no preference value is found
						if (notificationContentSetting == null) {
							notificationContentSetting = new String[4];
							notificationContentSetting[0] = Integer.toString(Settings.NOTIFICATION_BATTERY_LEVEL);
							notificationContentSetting[1] = Integer.toString(Settings.NOTIFICATION_TIME_ESTIMATE);
							notificationContentSetting[2] = Integer.toString(Settings.NOTIFICATION_UNPLUGGED_SINCE);
							notificationContentSetting[3] = Integer.toString(Settings.NOTIFICATION_CHARGING_STATUS);
						}
						
						for (String preference : notificationContentSetting) {
							switch (new Integer(preference)) {
								// Battery level
								case Settings.NOTIFICATION_BATTERY_LEVEL:
									// Fields 0 and 1 build the same title. Whichever comes second
									// merges time and level into one line, so their order in the
									// setting changes the result.
									if (TextUtils.isEmpty(title))
										title = level + "% " + getString(R.string.notification_event_info_time_remaining);
									else
										title = getTimeString(timeRemaining, false) + " (" + level + "%) " + getString(R.string.notification_event_info_time_remaining);
									break;
								
								// Time remaining
								case Settings.NOTIFICATION_TIME_ESTIMATE:
									if (TextUtils.isEmpty(title))
										title = getTimeString(timeRemaining, false) + " " + getString(R.string.notification_event_info_time_remaining);
									else
										title = getTimeString(timeRemaining, false) + " (" + level + "%) " + getString(R.string.notification_event_info_time_remaining);
									break;
								
								// Unplugged at and since
								case Settings.NOTIFICATION_UNPLUGGED_SINCE:
									if (plugged == BATTERY_PLUGGED_NONE) {
										// Only the day of the month is compared; when it differs,
										// the date is shown as well as the time.
										text += (!TextUtils.isEmpty(text) ? ". " : "") + (unpluggedSince > 0 ? String.format(getString(R.string.notification_event_info_unplugged_since),
												DateUtils.formatDateTime(Batteryminder.this, unpluggedSince, DateUtils.FORMAT_SHOW_TIME | (new Date(System.currentTimeMillis()).getDate() == new Date(unpluggedSince).getDate() ? 0 : DateUtils.FORMAT_SHOW_DATE) | DateUtils.FORMAT_ABBREV_RELATIVE))
												: getString(R.string.notification_event_info_unplugged_unknown));
									}
									break;
								
								// Unplugged for
								case Settings.NOTIFICATION_UNPLUGGED_FOR:
									if (plugged == BATTERY_PLUGGED_NONE) {
										text += (!TextUtils.isEmpty(text) ? ". " : "") + (unpluggedSince > 0 ? String.format(getString(R.string.notification_event_info_unplugged_for),
												getTimeString((System.currentTimeMillis() - unpluggedSince) / 1000, true))
												: getString(R.string.notification_event_info_unplugged_unknown));
									}
									break;
									
								// Charged / Fully charged in
								case Settings.NOTIFICATION_CHARGING_STATUS:
									if (plugged != BATTERY_PLUGGED_NONE) {
										if (level >= 100) {
											long fullyChargedSince = mPreferences.getLong("fullychargedsince", 0);
											text += (!TextUtils.isEmpty(text) ? ". " : "") + (fullyChargedSince > 0 ? String.format(getString(R.string.notification_event_info_fully_charged_since),
													DateUtils.formatDateTime(Batteryminder.this, fullyChargedSince, DateUtils.FORMAT_SHOW_TIME | (new Date(System.currentTimeMillis()).getDate() == new Date(fullyChargedSince).getDate() ? 0 : DateUtils.FORMAT_SHOW_DATE) | DateUtils.FORMAT_ABBREV_RELATIVE))
													: getString(R.string.notification_event_info_charged));
										} else {
											text += (!TextUtils.isEmpty(text) ? ". " : "") + getString(R.string.notification_event_info_fully_charged_in)
													+ " " + getTimeString(timeRemainingToCharge, false);
										}
									}
									break;
									
								// Temperature in Celsius
								case Settings.NOTIFICATION_TEMPERATURE_CELSIUS:
									text += (!TextUtils.isEmpty(text) ? ". " : "") + String.format(getString(R.string.notification_event_info_temperature_celsius), tempToString(temperature, false));
									break;

								// Temperature in Fahrenheit
								case Settings.NOTIFICATION_TEMPERATURE_FAHRENHEIT:
									text += (!TextUtils.isEmpty(text) ? ". " : "") + String.format(getString(R.string.notification_event_info_temperature_fahrenheit), tempToString(temperature, true));
									break;
									
								// Battery health
								case Settings.NOTIFICATION_HEALTH:
									final String[] batteryHealthStates = getResources().getStringArray(R.array.battery_health_states);
									text += (!TextUtils.isEmpty(text) ? ". " : "") + String.format(getString(R.string.notification_event_info_health), batteryHealthStates[health - 1]);
									break;
									
								// Battery voltage
								case Settings.NOTIFICATION_VOLTAGE:
									text += (!TextUtils.isEmpty(text) ? ". " : "") + String.format(getString(R.string.notification_event_info_voltage), NumberFormat.getInstance().format(voltage));
									break;
									
								// Battery discharge rate
								case Settings.NOTIFICATION_DISCHARGE_RATE:
									if (plugged == BATTERY_PLUGGED_NONE)
										text += (!TextUtils.isEmpty(text) ? ". " : "") + String.format(getString(R.string.notification_event_info_discharge_rate), NumberFormat.getInstance().format(dischargeRate)) + " %/h";
									break;
							}
						}
										
						// The parts are joined with ". " and the whole text ends with a single
						// period.
						if (!TextUtils.isEmpty(text))
							text += ".";
					}
					
					// Assemble notification info-bar if the profeatures are disabled
					else {
						title = getTimeString(timeRemaining, false) + " (" + level + "%) " + getString(R.string.notification_event_info_time_remaining);
						if (plugged == BATTERY_PLUGGED_NONE) {
							if (mPreferences.getBoolean("batteryhealth", false) == true) {
								final String[] batteryHealthStates = getResources().getStringArray(R.array.battery_health_states);
								text += String.format(getString(R.string.notification_event_info_health), batteryHealthStates[health - 1]);
							}
							else {
								text += unpluggedSince > 0 ? String.format(getString(R.string.notification_event_info_unplugged_since),
										DateUtils.formatDateTime(Batteryminder.this, unpluggedSince, DateUtils.FORMAT_SHOW_TIME | (new Date(System.currentTimeMillis()).getDate() == new Date(unpluggedSince).getDate() ? 0 : DateUtils.FORMAT_SHOW_DATE) | DateUtils.FORMAT_ABBREV_RELATIVE))
									: getString(R.string.notification_event_info_unplugged_unknown);
							}
						}
						else {
							if (level >= 100) {
								if (mPreferences.getBoolean("profeatures_enabled", false))
								{
									long fullyChargedSince = mPreferences.getLong("fullychargedsince", 0);
									text += fullyChargedSince > 0 ? String.format(getString(R.string.notification_event_info_fully_charged_since),
											DateUtils.formatDateTime(Batteryminder.this, fullyChargedSince, DateUtils.FORMAT_SHOW_TIME | (new Date(System.currentTimeMillis()).getDate() == new Date(fullyChargedSince).getDate() ? 0 : DateUtils.FORMAT_SHOW_DATE) | DateUtils.FORMAT_ABBREV_RELATIVE))
											: getString(R.string.notification_event_info_charged);
								} else {
									text += getString(R.string.notification_event_info_charged);
								}
							} else {
								if (mPreferences.getBoolean("profeatures_enabled", false))
								{
									int hours = (int)(timeRemainingToCharge / 60 / 60);
									// Below one hour, remaining times under 5 minutes are shown as
									// "<5".
									int minutes = (int)(timeRemainingToCharge / 60) % 60;
									
									text += getString(R.string.notification_event_info_fully_charged_in) + " "
											+ (hours > 0 ? hours + getString(R.string.notification_event_info_hours) + " " : "") +
											(hours > 0 || minutes >= 5 ? minutes : "<5") + getString(R.string.notification_event_info_minutes);
								} else {
									text += getString(R.string.notification_event_info_charging);
								}
							}
						}
						text += ". " + String.format(getString(mPreferences.getBoolean("fahrenheitdegrees", false) ? R.string.notification_event_info_temperature_fahrenheit : R.string.notification_event_info_temperature_celsius), tempToString(temperature, mPreferences.getBoolean("fahrenheitdegrees", false))) + ".";
					}
					
					// Overlapping starts share the notification fields, so they build and post one at a time
					synchronized (Batteryminder.this) {
					// Set the on-click intent of the notification icon
					switch (new Integer(mPreferences.getString("onclickintent", Integer.toString(Settings.INTENT_BATTERYMINDER_SETTINGS)))) {
					// Go to preferences
					case Settings.INTENT_BATTERYMINDER_SETTINGS:
						mNotificationIntent = PendingIntent.getActivity(
								Batteryminder.this,
								0,
								new Intent(Batteryminder.this, Settings.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						break;
						
					// Go to battery use info
					case Settings.INTENT_BATTERY_USE:
						mNotificationIntent = PendingIntent.getActivity(
								Batteryminder.this,
								0,
								new Intent("android.intent.action.POWER_USAGE_SUMMARY"),
								PendingIntent.FLAG_CANCEL_CURRENT);
						break;
						
					// Go to Task manager
					case Settings.INTENT_TASK_MANAGER:
						mNotificationIntent = PendingIntent.getActivity(
								Batteryminder.this,
								0,
								new Intent(Batteryminder.this, TaskManager.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						break;
						
					// Go to preferences
					default:
						mNotificationIntent = PendingIntent.getActivity(
								Batteryminder.this,
								0,
								new Intent(Batteryminder.this, Settings.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						break;
					}

					mNotification = new Notification();
					// Makes the notification ongoing and not clearable by the user.
					mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
					// The stored theme string is an index into the icon table above.
					mNotification.icon = STATUSBAR_ICON_THEMES[new Integer(mPreferences.getString("statusbaricon_theme", Integer.toString(Settings.THEME_CLASSIC)))];
					// Passes the percentage as the drawable level of the chosen icon.
					mNotification.iconLevel = level;
					
					// Update notification ringtone if given
					if (alertRingtone != null)
						mNotification.sound = alertRingtone;
					
					// Update notification vibration pattern if given
					if (alertVibrate != null)
						mNotification.vibrate = alertVibrate;
					
					// Update notification LED if given
					if (alertLed) {
						mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
						mNotification.ledARGB = Color.RED;
						mNotification.ledOnMS = 500;
						mNotification.ledOffMS = 500;
					}
					
					// Update the content view of the notification
					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
					contentView.setImageViewResource(R.id.icon, mNotification.icon);
					contentView.setTextViewText(R.id.title, title);
					contentView.setTextViewText(R.id.text, text);
					
					// Update the text colors of the notification
					boolean invertedTextEnabled = mPreferences.getBoolean("invertedtext", false);
					contentView.setTextColor(R.id.title, getResources().getColor(invertedTextEnabled ? android.R.color.primary_text_dark : android.R.color.primary_text_light));
					contentView.setTextColor(R.id.text, getResources().getColor(invertedTextEnabled ? android.R.color.secondary_text_dark : android.R.color.secondary_text_light));
					
					mNotification.contentView = contentView;
					
					mNotification.contentIntent = mNotificationIntent;
					mNotificationManager.notify(BATTERY_LEVEL_NOTIFICATION, mNotification);
					}
				}
				
				// Create intent for the widget if it is enabled
				if (mPreferences.getBoolean("widget_enabled", false) == true) {
					// Force the widget to rebuild the view
					sendBroadcast(new Intent(Batteryminder.this,Widget.class));
					
					Intent widgetIntent = new Intent(Batteryminder.this,WidgetPro.class);
					widgetIntent.putExtra(EXTRA_REMAINING_TIME_ESTIMATE, timeRemaining);
					widgetIntent.putExtra(EXTRA_REMAINING_CHARGE_TIME_ESTIMATE, timeRemainingToCharge);
					sendBroadcast(widgetIntent);
				}
				
				// Stop the service
				stopSelf();
			}
		}).start();
	}
	
	/**
	 * Returns the active radios as a sorted, comma-separated string, for example "data,wifi".
	 * Sorting makes the same set always give the same text, which matters because the string is
	 * compared with equals and used as a database group key. An empty list gives "".
	 */
	private String getCurrentDrainers() {
		ArrayList<String> drainerList = new ArrayList<String>();
		
		// Check if the phone is set to flight mode
		boolean isFlightmode = false;
		if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1)
			isFlightmode = true;
		
		// Check if we are connected to a cellular network (if flightmode is off)
		if (isFlightmode == false) {
			try {
				switch(mTelephonyManager.getNetworkType()) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
						drainerList.add("gprs");
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						drainerList.add("edge");
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						drainerList.add("umts");
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						drainerList.add("cdma");
						break;
				}
			}
			catch (Exception e) { }
		}
		
		// Check if we on the phone
		if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
			drainerList.add("call");
		
		// Check if mobile data is turned on
		if (isFlightmode == false && mTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED)
			drainerList.add("data");
		
		// Check connections to WiFi access points
		if (isFlightmode == false && mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo().getIpAddress() != 0)
			drainerList.add("wifi");
			
		// Check if Bluetooth is turned on
		if (isFlightmode == false && android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.BLUETOOTH_ON, 0) == 1)
			drainerList.add("bt");
		
		String listString = "";
		Collections.sort(drainerList);
		
		for (int i=0;i<drainerList.size();i++)
			listString += (i > 0 ? "," : "") + drainerList.get(i);
		
		// Return the list of battery drainers
		return listString;
	}
	
	/**
	 * Takes a time in seconds. For example, 93780 s gives 1 day, 2 hours and 3 minutes. Days and
	 * hours appear only when nonzero, and with no days or hours, minutes under 5 show as "<5"
	 * unless minuteFormat is set.
	 */
	public String getTimeString(long time, boolean minuteFormat) {
		int days = (int)(time / 60 / 60 / 24);
		int hours = (int)(time / 60 / 60 % 24);
		int minutes = (int)(time / 60 % 60);
		
		return ((days > 0 ? days + getString(R.string.notification_event_info_days) + " " : "") +
				(days > 0 || hours > 0 ? hours + getString(R.string.notification_event_info_hours) + " " : "") +
				(days > 0 || hours > 0 || minuteFormat == true ? minutes : minutes >= 5 ? minutes : "<5") + getString(R.string.notification_event_info_minutes));
	}
	
	/**
	 * Takes tenths of a degree Celsius. For example, 315 gives "31.5". In Fahrenheit, 315 × 9 / 5
	 * + 320 = 887, which gives "88.7".
	 */
	public static String tempToString(int temp, boolean fahrenheit) {
		if (fahrenheit)
			temp = (((temp * 9) / 5) + 320);
		return (temp / 10) + "." + (temp - (temp / 10 * 10));
	}
	
	public static class DatabaseHelper extends SQLiteOpenHelper {
		public static final String DATABASE_NAME = "batteryminder.db";
		public static final int DATABASE_VERSION = 2;
		public static final String DATABASE_TABLE = "battery";
		
		// Database column names
		public static final class DatabaseColumns {
			public static final String ID = "id";
			public static final String LEVEL = "level";
			public static final String TIME = "time";
			public static final String DURATION = "duration";
			public static final String DRAINERS = "drainers";
			public static final String CHARGER = "charger";
			public static final String TEMPERATURE = "temp";
		}
		
		// SQL queries used in the application
		public static final String DB_QUERY_DELETE_TABLE = "delete from " + DATABASE_TABLE;
		public static final String DB_QUERY_DELETE_DURATION_ZERO = "delete from " + DATABASE_TABLE + " where duration=0";
		/**
		 * Deletes every open record except the newest by id; the offset of 1 skips that newest
		 * one.
		 */
		public static final String DB_QUERY_DELETE_OBSOLETE_RECORDS = "delete from " + DATABASE_TABLE + " where id in (select id from " + DATABASE_TABLE + " where duration=0 order by id desc limit 1000 offset 1)";
		/**
		 * Divides the seconds since the record was opened by the number of levels passed, which
		 * gives seconds per level. For example, 1200 s over 3 levels gives 400. The doubled %% is
		 * needed because the text goes through String.format.
		 */
		public static final String DB_QUERY_UPDATE_DURATION = "update " + DATABASE_TABLE + " set duration=(strftime('%%s','now')-time)/%1$d where duration=0";
		/**
		 * Uses a single % because this text is passed to execSQL without formatting.
		 */
		public static final String DB_QUERY_DELETE_OLD_RECORDS = "delete from " + DATABASE_TABLE + " where time<strftime('%s','now','-" + DAYS_OF_HISTORY + " days')";
		/**
		 * The drainers text is placed inside quotes in the SQL, so it must not contain a quote
		 * character.
		 */
		public static final String DB_QUERY_INSERT_NEW_RECORD = "insert into " + DATABASE_TABLE + " (" + DatabaseColumns.LEVEL + "," + DatabaseColumns.TIME + "," + DatabaseColumns.DURATION + "," + DatabaseColumns.DRAINERS + "," + DatabaseColumns.CHARGER + "," + DatabaseColumns.TEMPERATURE + ") values (%1$d,strftime('%%s','now'),0,'%2$s',%3$d,%4$d)";
		/**
		 * Adds up, per drainer set, the average seconds of every recorded level at or below the
		 * current one, then fills unrecorded levels with the mean. For example, at level 50 with
		 * 40 levels recorded at 360 s each: 14400 + 10 × 360 = 18000 s. The level column returns
		 * the sample count.
		 */
		public static final String DB_QUERY_SELECT_REMAINING_TIME_MOMENTARY = "select drainers,total_duration+(%1$d-recorded_levels)*avg_level_duration duration, total_levels level from (select drainers,count(distinct level) recorded_levels, count(level) total_levels from " + DATABASE_TABLE + " where level<=%1$d and duration>0 and charger=0 group by drainers) join (select drainers,sum(avg_duration) total_duration,avg(avg_duration) avg_level_duration from (select level,drainers,avg(duration) avg_duration from " + DATABASE_TABLE + " where level<=%1$d and duration>0 and charger=0 group by level,drainers) group by drainers) using (drainers) order by duration desc";
		/**
		 * Same as the momentary query, but all drainer sets are pooled into one group under the
		 * key ''.
		 */
		public static final String DB_QUERY_SELECT_REMAINING_TIME_AVERAGE = "select drainers,total_duration+(%1$d-recorded_levels)*avg_level_duration duration, total_levels level from (select '' drainers,count(distinct level) recorded_levels, count(level) total_levels from " + DATABASE_TABLE + " where level<=%1$d and duration>0 and charger=0) join (select drainers,sum(avg_duration) total_duration,avg(avg_duration) avg_level_duration from (select level,'' drainers,avg(duration) avg_duration from " + DATABASE_TABLE + " where level<=%1$d and duration>0 and charger=0 group by level) group by drainers) using (drainers) order by duration desc";
		/**
		 * Covers levels from the current one up to the first argument, 100, on the given charger.
		 * The missing levels are 100 − level − recorded.
		 */
		public static final String DB_QUERY_SELECT_REMAINING_CHARGE_TIME_MOMENTARY = "select drainers,total_duration+(%1$d-%2$d-recorded_levels)*avg_level_duration duration, total_levels level from (select drainers,count(distinct level) recorded_levels, count(level) total_levels from " + DATABASE_TABLE + " where level>=%2$d and duration>0 and charger=%3$d group by drainers) join (select drainers,sum(avg_duration) total_duration,avg(avg_duration) avg_level_duration from (select level,drainers,avg(duration) avg_duration from " + DATABASE_TABLE + " where level>=%2$d and duration>0 and charger=%3$d group by level,drainers) group by drainers) using (drainers) order by duration desc";
		public static final String DB_QUERY_SELECT_REMAINING_CHARGE_TIME_AVERAGE = "select drainers,total_duration+(%1$d-%2$d-recorded_levels)*avg_level_duration duration, total_levels level from (select '' drainers,count(distinct level) recorded_levels, count(level) total_levels from " + DATABASE_TABLE + " where level>=%2$d and duration>0 and charger=%3$d) join (select drainers,sum(avg_duration) total_duration,avg(avg_duration) avg_level_duration from (select level,'' drainers,avg(duration) avg_duration from " + DATABASE_TABLE + " where level>=%2$d and duration>0 and charger=%3$d group by level) group by drainers) using (drainers) order by duration desc";
		/**
		 * Gives percent per hour from the level range divided by the time span of closed discharge
		 * records in the last 60 minutes.
		 */
		public static final String DB_QUERY_SELECT_DISCHARGE_PER_HOUR = "select ((select max(level) from " + DATABASE_TABLE + " where time>strftime('%%s','now','-" + DISCHARGE_RATE_TIME_DELTA + " minutes') and charger=0 and duration>0 order by level desc limit 1)-(select min(level) from " + DATABASE_TABLE + " where time>strftime('%%s','now','-" + DISCHARGE_RATE_TIME_DELTA + " minutes') and charger=0 and duration>0 order by level asc limit 1))*3600.0/((select max(time) from " + DATABASE_TABLE + " where time>strftime('%%s','now','-" + DISCHARGE_RATE_TIME_DELTA + " minutes') and charger=0 and duration>0 order by level desc limit 1)-(select min(time) from " + DATABASE_TABLE + " where time>strftime('%%s','now','-" + DISCHARGE_RATE_TIME_DELTA + " minutes') and charger=0 and duration>0 order by level asc limit 1))";
		public static final String DB_QUERY_SELECT_DISCHARGE_PER_HOUR_FROM_WHERE = " from " + DATABASE_TABLE + " where time>strftime('%%s','now','-" + DISCHARGE_RATE_TIME_DELTA + " minutes') and charger=0 and duration>0 order by level";
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// The charger column holds the plugged value, with 0 meaning battery. Open records
				// are marked by a duration of 0.
				db.execSQL("create table " + DATABASE_TABLE + " (" + DatabaseColumns.ID + " integer primary key," + DatabaseColumns.LEVEL + " integer," + DatabaseColumns.TIME + " integer," + DatabaseColumns.DURATION + " integer," + DatabaseColumns.DRAINERS + " text," + DatabaseColumns.CHARGER + " integer," + DatabaseColumns.TEMPERATURE + " integer)");
				db.execSQL("create index if not exists chargers on " + DATABASE_TABLE + " (" + DatabaseColumns.CHARGER + ")");
			} catch (SQLException e) {
				Log.e(TAG, "Unable to create battery table in database");
				e.printStackTrace();
			}
		}
		
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Log event
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			
	    // This statement makes sure that the default case of the below switch statement won't hit first
	    boolean defaultVersion = true;
	    
	    switch (oldVersion) {
	    	// Intentional fall-through on the case below
    		case 1:
    			// Upgrade database from version 1 to 2
    			defaultVersion = false;
    			try {
    			    db.execSQL("alter table " + DATABASE_TABLE + " add column " + DatabaseColumns.TEMPERATURE + " integer");
    			    db.execSQL("create index if not exists chargers on " + DATABASE_TABLE + " (" + DatabaseColumns.CHARGER + ")");
	        	} catch (SQLException e) {
    				Log.e(TAG, "Unable to alter battery table in database");
    				e.printStackTrace();
	        	}
    		case DATABASE_VERSION:
    			// Current database version
    			defaultVersion = false;
    		default:
    			// Any unknown database version is left untouched
    			if (defaultVersion == true)
    				Log.w(TAG, "Unknown old database version, aborting upgrade");
	    }
		}
    }
}
