/*
 * Draws the battery level as a two-digit image widget, using values kept in the default shared
 * preferences ("activated", "batterylevel", "onclickintent"), and records in "widget_enabled"
 * whether any instance is placed. Every lifecycle callback ends in updateLevel, which builds one
 * RemoteViews, sets the tap action and pushes it to all placed instances. A level of -1 stands for
 * the cleared, unset state. When activated, onUpdate and onEnabled send an explicit broadcast to
 * UpdateManager. The level shown always comes from the stored preference, never from the incoming
 * intent.
 */
package com.dranevo.batteryminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Batteryminder widget implementation.
 * 
 */
public class Widget extends AppWidgetProvider {
	
	private static final String TAG = "Batteryminder";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// When not activated, -1 draws the unset image instead of the stored level or its default
		// of 0 percent.
		boolean activated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("activated", false);

		if (activated) {
			updateLevel(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("batterylevel", 0));
		} else {
			updateLevel(context, -1);
		}
		
		if (activated) {
			// The stored value is drawn before this broadcast, so the widget shows something while
			// waiting for fresh values.
			context.sendBroadcast(new Intent(context, UpdateManager.class));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive first dispatches the standard widget actions to onUpdate, onEnabled or
		// onDisabled, so this method then redraws once more for every intent it receives,
		// including those sent by UpdateManager.
		super.onReceive(context, intent);
		
		// Mark widget as present
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context, Widget.class));
		// After the last instance is removed the id list is empty, so the false written by
		// onDisabled is not turned back to true here.
		if (widgetIds.length > 0)
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widget_enabled", true).commit();
		
		// Update values
		boolean activated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("activated", false);
		if (activated) {
			updateLevel(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("batterylevel", 0));
		} else {
			updateLevel(context, -1);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		// Clear widget
		updateLevel(context, -1);

		// Mark widget as present
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widget_enabled", true).commit();

		// Ask the update manager for fresh values
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("activated", false)) {
			context.sendBroadcast(new Intent(context, UpdateManager.class));
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		// Clear widget
		updateLevel(context, -1);

		// Mark widget as gone
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widget_enabled", false).commit();
		
		Log.i(TAG, "Widget removed by user");
	}

	/**
	 * Picks one of three renderings: 100 uses a dedicated full image with both digits blank, 0 to
	 * 99 uses the background plus digit images, and any negative value shows the unset image.
	 */
	private void updateLevel(Context context, int value) {
		// Update
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		// The tap target is stored as a string and parsed to an int; a number matching no case
		// falls back to the settings screen, like the first case.
		switch (new Integer(PreferenceManager.getDefaultSharedPreferences(context).getString("onclickintent", Integer.toString(Settings.INTENT_BATTERYMINDER_SETTINGS)))) {
			case Settings.INTENT_BATTERYMINDER_SETTINGS :
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent(context, Settings.class).setAction(Settings.ACTION_WIDGET_CLICK), PendingIntent.FLAG_CANCEL_CURRENT));
				break;
			case Settings.INTENT_BATTERY_USE :
				// The battery-use target is a system action intent rather than a component of this
				// app.
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent("android.intent.action.POWER_USAGE_SUMMARY"), PendingIntent.FLAG_UPDATE_CURRENT));
				break;
			case Settings.INTENT_TASK_MANAGER :
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent(context, TaskManager.class).setAction(Settings.ACTION_WIDGET_CLICK), PendingIntent.FLAG_CANCEL_CURRENT));
				break;
			default :
				view.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent(context, Settings.class).setAction(Settings.ACTION_WIDGET_CLICK), PendingIntent.FLAG_CANCEL_CURRENT));
				break;
		}
		
		if (value == 100) {
			view.setImageViewResource(R.id.widget, R.drawable.widget_100);
			view.setImageViewResource(R.id.widget_1st_digit, R.drawable.nothing);
			view.setImageViewResource(R.id.widget_2nd_digit, R.drawable.nothing);
		} else if (value >= 0) {
			view.setImageViewResource(R.id.widget, R.drawable.widget_bg);
			// Example: value 47 gives 47/10 = 4, so "widget_4" for the first digit, and 47%10 = 7,
			// so "widget_7"; value 5 gives 5/10 = 0, leaving the first digit blank with only
			// "widget_5" shown.
			if (value/10 > 0) {
				// Digit drawables are found by name at runtime; getIdentifier returns 0 when no
				// resource has that name.
				view.setImageViewResource(R.id.widget_1st_digit, context.getResources().getIdentifier("widget_" + value/10, "drawable", context.getPackageName()));
			} else {
				view.setImageViewResource(R.id.widget_1st_digit, R.drawable.nothing);
			}
			view.setImageViewResource(R.id.widget_2nd_digit, context.getResources().getIdentifier("widget_" + value%10, "drawable", context.getPackageName()));
		} else {
			view.setImageViewResource(R.id.widget, R.drawable.widget_unset);
			view.setImageViewResource(R.id.widget_1st_digit, R.drawable.nothing);
			view.setImageViewResource(R.id.widget_2nd_digit, R.drawable.nothing);
		}

		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context, Widget.class));
		// Nothing is pushed when no instance is placed, as in onDisabled after the last one is
		// removed.
		if (widgetIds.length > 0)
			awm.updateAppWidget(widgetIds, view);
	}
}
