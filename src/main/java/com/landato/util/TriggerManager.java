/*
 * Schedules and receives the app's triggers. The static setters only add or remove a Trigger in
 * Settings. resetTriggers then applies the stored set: it unregisters this receiver, cancels the
 * daily alarms, and re-registers system event filters or repeating alarms. onReceive maps each
 * alarm or system action to a trigger type and either launches PhotoView or sends the user home.
 * init must run before getInstance or resetTriggers, since they rely on its instance and context.
 */
package com.landato.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.landato.PhotoView;
import com.landato.Settings;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeSet;

public class TriggerManager extends BroadcastReceiver {

	private static TriggerManager instance;

	private Context ctx;

	/**
	 * Only the first context is kept; later calls are ignored.
	 */
	public static synchronized void init(Context ctx) {
		if (instance == null) {
			instance = new TriggerManager();
			instance.ctx = ctx;
		}
	}

	public static TriggerManager getInstance() {
		return instance;
	}

	// bootup
	public static void setOnBootTrigger(boolean active) {
		Trigger t = new Trigger(Trigger.BOOTED);
		updateTrigger(t, active);
	}

	// power connected
	public static void setOnChargingTrigger(boolean active) {
		Trigger t = new Trigger(Trigger.BATT_CHARGING);
		updateTrigger(t, active);
	}

	// low batt
	public static void setOnLowBattTrigger(boolean active) {
		Trigger t = new Trigger(Trigger.BATT_LOW);
		updateTrigger(t, active);
	}

	// time trigger
	public static void setOnStartTimeTrigger(boolean active, int hour, int min) {
		// The min argument becomes the trigger's quarter field.
		Trigger t = new Trigger(hour, min, true);
		updateTrigger(t, active);
	}

	public static void setOnEndTimeTrigger(boolean active, int hour, int min) {
		Trigger t = new Trigger(hour, min, false);
		updateTrigger(t, active);
	}

	/**
	 * Changes only the stored set; schedules change when resetTriggers runs.
	 */
	private static void updateTrigger(Trigger t, boolean active) {
		Log.i("Netslide", "Trigger update " + t + ", active? " + active);
		if (active)
			Settings.addTrigger(t);
		else
			Settings.removeTrigger(t);
	}

	public void resetTriggers() {
		// unregister system triggers
		try {
			// unregisterReceiver throws when nothing is registered, as on the first reset.
			ctx.unregisterReceiver(TriggerManager.this);
		} catch (IllegalArgumentException iae) {
			// ok if not found
		}

		// cancel the daily alarms; the time triggers still set schedule theirs again
		setTrigger(new Trigger(Trigger.START_TIME), false);
		// A type-only Trigger is enough here, because the pending intent is identified by its
		// action, which holds only the type.
		setTrigger(new Trigger(Trigger.END_TIME), false);

		// iterate & set all triggers
		TreeSet<Trigger> triggers = Settings.getTriggers();
		// Each stored trigger is re-armed from scratch after the cancellations above.
		if (triggers != null) {
			Iterator<Trigger> it = triggers.iterator();
			while (it.hasNext()) {
				setTrigger(it.next(), true);
			}
		}
	}

	private void setTrigger(Trigger trig, boolean enable) {
		Log.i("Netslide", "Setting trigger  " + trig.type);
		switch (trig.type) {
		case Trigger.START_TIME:
		case Trigger.END_TIME:
			Calendar nowCal = Calendar.getInstance();
			nowCal.set(Calendar.HOUR_OF_DAY, trig.hour);
			nowCal.set(Calendar.MINUTE, trig.quarter * 15);
			nowCal.set(Calendar.SECOND, 0);

			// Example: hour 7, quarter 2 gives 07:30:00 today; if that has passed, the alarm
			// starts tomorrow.
			if (nowCal.before(Calendar.getInstance())) {
				nowCal.add(Calendar.DAY_OF_YEAR, 1);
			}

			long startTime = nowCal.getTimeInMillis();

			AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(ctx, TriggerManager.class);
			intent.setAction(Settings.INTENT_ACTION_PREFIX + trig.type);
			// Same context, request code 0 and action for a type yield the same pending intent. So
			// cancel matches it, and setRepeating replaces the earlier alarm of that type.
			PendingIntent operation = PendingIntent.getBroadcast(ctx, 0, intent, 0);
			if (!enable) {
				alarmManager.cancel(operation);
				break;
			}
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, operation);
			break;
		case Trigger.BATT_CHARGING:
			ctx.registerReceiver(TriggerManager.this, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			break;
		case Trigger.BOOTED:
			// Boot registration also depends on Settings.enoughLevelToUse.
			if (Settings.enoughLevelToUse(Settings.bootTriggerConfigAllowed))
				ctx.registerReceiver(TriggerManager.this, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
			break;
		case Trigger.BATT_LOW:
			ctx.registerReceiver(TriggerManager.this, new IntentFilter(Intent.ACTION_BATTERY_LOW));
			break;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// system events and alarms are mapped to the user's trigger types
		Log.i("Netslide", "Trigger received " + intent.getAction());

		int triggerType = -1;
		if (intent.getAction().startsWith(Settings.INTENT_ACTION_PREFIX)) {
			// Alarm actions end in the trigger type number, so the prefix followed by 1 gives
			// END_TIME. An unknown action leaves -1, and nothing but the wake lock happens.
			triggerType = Integer.parseInt(intent.getAction().substring(Settings.INTENT_ACTION_PREFIX.length(), intent.getAction()
					.length()));
		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
			triggerType = Trigger.BATT_LOW;
		} else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			triggerType = Trigger.BATT_CHARGING;
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			triggerType = Trigger.BOOTED;
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// in order to execute code, acquire a partial wake lock
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		// Start time and power connection launch the app; boot does so only if the stored trigger
		// string holds a boot trigger.
		boolean appStart = (triggerType == Trigger.START_TIME || triggerType == Trigger.BATT_CHARGING);

		if (triggerType == Trigger.BOOTED) {
			String triggerStr = (String) Settings.getQuickSetting(context, "triggers");
			Trigger t = Settings.getTriggerQuick(triggerStr, Trigger.BOOTED);
			if (t != null)
				appStart = true;
			else
				appStart = false;
		}

		if (appStart) {

			Intent startServiceIntent = new Intent();
			startServiceIntent.setAction(Intent.ACTION_MAIN);
			startServiceIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The new-task flag is needed to start an activity from a receiver context.
			startServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName cn = new ComponentName(context, PhotoView.class);
			startServiceIntent.setComponent(cn);
			context.startActivity(startServiceIntent);

		} else if (triggerType == Trigger.END_TIME || triggerType == Trigger.BATT_LOW) {

			// leave the app by going to the home screen
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.addCategory(Intent.CATEGORY_DEFAULT);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startMain);
		}
		// Held across the whole handler so the device stays awake while the activity start is
		// requested.
		wl.release();
	}
}
