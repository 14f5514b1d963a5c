/*
 * Draws a larger battery widget: a 14-bar meter, up to three percentage digits, a charger icon,
 * the temperature with a high-temperature marker, and the remaining discharge or charge time.
 * Level, "plugged", temperature and the Fahrenheit choice come from the default shared
 * preferences, while the time estimates arrive only as extras on the intent handed to onReceive.
 * Each callback funnels into updateLevel, which builds one RemoteViews and pushes it to every
 * placed instance of this provider; -1 for the level or a time means cleared. The "activated" and
 * "widget_enabled" keys are the same ones the basic widget uses.
 */
package com.dranevo.batteryminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Batteryminder pro widget implementation
 * 
 */
public class WidgetPro extends AppWidgetProvider {
	
	private static final String TAG = "Batteryminder";
	/**
	 * Bar i is visible when level*14 >= (i+0.5)*100, so it lights once the level passes that bar's
	 * midpoint: level 50 gives 700, lighting bars 0 to 6 (seven bars); level 100 gives 1400,
	 * lighting all 14; level -1 gives -14, hiding every bar.
	 */
	private static final int BARS_IN_BATTERY_METER = 14;

	/**
	 * Both time estimates are passed as -1 here, so a periodic update clears the remaining-time
	 * text until an intent carrying estimates arrives.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean activated = preferences.getBoolean("activated", false);

		// Show the stored level, or clear the widget when not activated
		if (activated)
			updateLevel(context, preferences.getInt("batterylevel", 0), preferences.getInt("plugged", Batteryminder.BATTERY_PLUGGED_NONE), -1, -1);
		else
			updateLevel(context, -1, Batteryminder.BATTERY_PLUGGED_NONE, -1, -1);

		// Ask the update manager for fresh values
		if (activated)
			context.sendBroadcast(new Intent(context, UpdateManager.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// Any intent without these extras, including the standard widget broadcasts, yields -1 and
		// so an empty remaining-time text.
		long remainingTimeEstimate = intent.getLongExtra(Batteryminder.EXTRA_REMAINING_TIME_ESTIMATE, -1);
		long remainingChargeTimeEstimate = intent.getLongExtra(Batteryminder.EXTRA_REMAINING_CHARGE_TIME_ESTIMATE, -1);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Mark widget as present
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		// Only this provider's instances are counted; with none left, the false written by
		// onDisabled stands.
		int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context, WidgetPro.class));
		if (widgetIds.length > 0)
			preferences.edit().putBoolean("widget_enabled", true).commit();
		
		// Update values
		boolean activated = preferences.getBoolean("activated", false);
		if (activated) {
			updateLevel(context, preferences.getInt("batterylevel", 0), preferences.getInt("plugged", Batteryminder.BATTERY_PLUGGED_NONE), remainingTimeEstimate, remainingChargeTimeEstimate);
		} else {
			updateLevel(context, -1, Batteryminder.BATTERY_PLUGGED_NONE, remainingTimeEstimate, remainingChargeTimeEstimate);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		// Clear widget
		updateLevel(context, -1, Batteryminder.BATTERY_PLUGGED_NONE, -1, -1);
		
		// Mark widget as present
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean("widget_enabled", true).commit();

		// Ask the update manager for fresh values
		if (preferences.getBoolean("activated", false))
			context.sendBroadcast(new Intent(context, UpdateManager.class));
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		// Clear widget
		updateLevel(context, -1, Batteryminder.BATTERY_PLUGGED_NONE, -1, -1);
		
		// Mark widget as gone
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widget_enabled", false).commit();

		Log.i(TAG, "Widget removed by user");
	}

	/**
	 * When plugged is not BATTERY_PLUGGED_NONE, remainingChargeTime replaces remainingTime before
	 * formatting; a level of -1 hides all bars, digits and the percent sign.
	 */
	private void updateLevel(Context context, int level, int plugged, long remainingTime, long remainingChargeTime) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Update
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_pro);
		
		// Same target choice as the basic widget, but the app's own screens get
		// ACTION_WIDGET_PRO_CLICK, so they can tell this widget's tap apart.
		switch (new Integer(preferences.getString("onclickintent", Integer.toString(Settings.INTENT_BATTERYMINDER_SETTINGS)))) {
			case Settings.INTENT_BATTERYMINDER_SETTINGS :
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent(context, Settings.class).setAction(Settings.ACTION_WIDGET_PRO_CLICK), PendingIntent.FLAG_CANCEL_CURRENT));
				break;
			case Settings.INTENT_BATTERY_USE :
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent("android.intent.action.POWER_USAGE_SUMMARY"), PendingIntent.FLAG_UPDATE_CURRENT));
				break;
			case Settings.INTENT_TASK_MANAGER :
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent(context, TaskManager.class).setAction(Settings.ACTION_WIDGET_PRO_CLICK), PendingIntent.FLAG_CANCEL_CURRENT));
				break;
			default :
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent(context, Settings.class).setAction(Settings.ACTION_WIDGET_PRO_CLICK), PendingIntent.FLAG_CANCEL_CURRENT));
				break;
		}

		// Set the battery level bars and charge percentage
		for (int i = 0; i < BARS_IN_BATTERY_METER; i++)
			view.setViewVisibility(context.getResources().getIdentifier("widget_level_bar_" + i, "id", context.getPackageName()), (((level * BARS_IN_BATTERY_METER) >= ((i + 0.5) * 100)) ? View.VISIBLE : View.GONE));
		if (level >= 0) {
			// Examples: level 100 gives "widget_pro_1", then (100%100)/10 = 0 and 100%10 = 0, both
			// "widget_pro_0"; level 47 gives a blank hundreds slot, "widget_pro_4" and
			// "widget_pro_7"; level 7 shows only "widget_pro_7".
			if (level == 100)
				view.setImageViewResource(R.id.widget_100s, R.drawable.widget_pro_1);
			else
				view.setImageViewResource(R.id.widget_100s, R.drawable.nothing);

			if (level >= 10)
				view.setImageViewResource(R.id.widget_10s, context.getResources().getIdentifier("widget_pro_" + (level%100)/10, "drawable", context.getPackageName()));
			else
				view.setImageViewResource(R.id.widget_10s, R.drawable.nothing);

			view.setImageViewResource(R.id.widget_1s, context.getResources().getIdentifier("widget_pro_" + level%10, "drawable", context.getPackageName()));
	
			view.setImageViewResource(R.id.widget_percentage, R.drawable.widget_pro_percentage);
		} else {
			view.setImageViewResource(R.id.widget_100s, R.drawable.nothing);
			view.setImageViewResource(R.id.widget_10s, R.drawable.nothing);
			view.setImageViewResource(R.id.widget_1s, R.drawable.nothing);
			view.setImageViewResource(R.id.widget_percentage, R.drawable.nothing);
		}
		
		// Show whether charger is connected
		view.setViewVisibility(R.id.widget_plugged, plugged != Batteryminder.BATTERY_PLUGGED_NONE ? View.VISIBLE : View.GONE);

		// Show Battery temperature
		int temperature = preferences.getInt("batterytemperature", 0);
		boolean fahrenheitMode = preferences.getBoolean("fahrenheitdegrees", false);
		// The text uses the raw stored temperature; the scaling below changes only the value
		// checked against the threshold.
		view.setTextViewText(R.id.widget_temp, String.format(context.getString(fahrenheitMode?R.string.widget_temperature_fahrenheit:R.string.widget_temperature_celsius), Batteryminder.tempToString(temperature, fahrenheitMode)));

		// Show a warning when the Battery is hot; readings of three or more digits are scaled down by ten
		if (Math.abs(temperature) >= 100)
			temperature /= 10;
		if (temperature >= Batteryminder.HIGH_TEMP_THRESHOLD)
			view.setViewVisibility(R.id.widget_temp_high, View.VISIBLE);
		else
			view.setViewVisibility(R.id.widget_temp_high, View.GONE);
		
		// Show estimated remaining time, or the time to full charge while the charger is connected.
		if (plugged != Batteryminder.BATTERY_PLUGGED_NONE)
			remainingTime = remainingChargeTime;
		// The estimate is split as seconds: 93900 gives days 93900/86400 = 1, hours 93900/3600 =
		// 26, 26%24 = 2, minutes 1565%60 = 5; 240 gives 0, 0 and 4, so the text reads "<5" before
		// the minutes label. Hours are printed whenever days are, even when zero.
		if (remainingTime >= 0) {
			int days = (int) (remainingTime/60/60/24);
			int hours = (int) (remainingTime/60/60%24);
			int mins = (int) (remainingTime/60%60);

			view.setTextViewText(R.id.widget_remaining_time, (days > 0?days+context.getString(R.string.notification_event_info_days) + " ":"") + 
										 (days > 0 || hours > 0?hours+context.getString(R.string.notification_event_info_hours) + " ":"") + 
										 (days > 0 || hours > 0 || mins >= 5?mins:"<5") + context.getString(R.string.notification_event_info_minutes));
		} else {
			// A negative estimate, including the -1 default, leaves the text empty.
			view.setTextViewText(R.id.widget_remaining_time, "");
		}
		
		// Update the widget.
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context, WidgetPro.class));
		// Nothing is pushed when no pro instance is placed.
		if (widgetIds.length > 0)
			awm.updateAppWidget(widgetIds, view);
	}
}
