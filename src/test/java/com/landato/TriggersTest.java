/*
 * Robolectric tests of the slideshow triggers. The first drives the config screen's trigger
 * checkboxes and spinners, then checks the scheduled AlarmManager alarms, the registered broadcast
 * receivers and the choices read back by a new screen. The second sets the triggers through
 * TriggerManager, sends power and battery broadcasts and fires every scheduled alarm, checking
 * that start triggers open PhotoView and end triggers go to the home screen. assertStarted idles
 * the main looper before it reads the started activity, then clears the list for the next check.
 */
package com.landato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.landato.util.TriggerManager;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class TriggersTest extends AppTestCase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void triggersTabSetsDailyAlarmsAndReceivers() {
		launch();
		ActivityController<ConfigActivity> config = openSettings();
		ConfigActivity screen = config.get();
		for (int box : new int[] { R.id.onStartTimeCheckbox, R.id.onChargingCheckbox, R.id.onLowBattCheckbox })
			((CheckBox) screen.findViewById(box)).setChecked(true);
		((Spinner) screen.findViewById(R.id.startHourSpinner)).setSelection(7);
		((Spinner) screen.findViewById(R.id.startQuarterSpinner)).setSelection(2);
		CheckBox boot = (CheckBox) screen.findViewById(R.id.onBootCheckbox);
		// In this build the boot box refuses the click: it stays unchecked and a toast names the
		// Pro version.
		boot.performClick();
		assertFalse(boot.isChecked());
		assertEquals(screen.getString(R.string.limitedVersion) + " Pro", ShadowToast.getTextOfLatestToast());
		// Alarms and receivers are checked only after the screen has been paused, stopped and
		// destroyed.
		config.pause().stop().destroy();

		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
		// Only the start time makes an alarm; the charging and low-battery choices show up as
		// receivers for their broadcasts instead.
		assertEquals(1, alarms.size());
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(alarms.get(0).getTriggerAtMs());
		assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, start.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
		for (String action : new String[] { Intent.ACTION_POWER_CONNECTED, Intent.ACTION_BATTERY_LOW })
			assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(action)).size());

		// A new ConfigActivity must show the stored choices again, including both spinner
		// positions.
		ActivityController<ConfigActivity> reopened = Robolectric.buildActivity(ConfigActivity.class).setup();
		ConfigActivity again = reopened.get();
		assertTrue(((CheckBox) again.findViewById(R.id.onStartTimeCheckbox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.onLowBattCheckbox)).isChecked());
		assertEquals(7, ((Spinner) again.findViewById(R.id.startHourSpinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) again.findViewById(R.id.startQuarterSpinner)).getSelectedItemPosition());
		((CheckBox) again.findViewById(R.id.onStartTimeCheckbox)).setChecked(false);
		// Pausing alone is enough for the unticked start time to drop its alarm.
		reopened.pause();
		assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void startTriggersOpenTheSlideshowAndEndTriggersGoHome() throws Exception {
		launch();
		// Start at 8:00 and end at 20:00; charging is a start trigger and low battery an end
		// trigger.
		TriggerManager.setOnStartTimeTrigger(true, 8, 0);
		TriggerManager.setOnEndTimeTrigger(true, 20, 0);
		TriggerManager.setOnChargingTrigger(true);
		TriggerManager.setOnLowBattTrigger(true);
		// Settings are saved before resetTriggers is called.
		Settings.save();
		TriggerManager.getInstance().resetTriggers();
		// Drops the activity started by launch so that only trigger effects are seen below.
		shadowOf(app).clearNextStartedActivities();

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertStarted(Intent.CATEGORY_LAUNCHER);
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertStarted(Intent.CATEGORY_HOME);
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			// Fires each scheduled alarm's PendingIntent; the action "netslide_0" marks the start
			// alarm, and every other alarm must lead home.
			alarm.operation.send();
			String action = shadowOf(alarm.operation).getSavedIntent().getAction();
			assertStarted(action.equals("netslide_0") ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_HOME);
		}
		// at Lite no boot trigger can be stored, so booting starts nothing
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Lets the boot broadcast be delivered before checking that nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * The main looper is idled first so that queued broadcasts have reached their receivers. Each
	 * start must carry FLAG_ACTIVITY_NEW_TASK, and a launcher start must target PhotoView.
	 */
	private void assertStarted(String category) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertTrue(started.hasCategory(category));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		if (category.equals(Intent.CATEGORY_LAUNCHER))
			assertEquals(PhotoView.class.getName(), started.getComponent().getClassName());
		// Robolectric hands an alarm's explicit broadcast to the registered TriggerManager too
		shadowOf(app).clearNextStartedActivities();
	}
}
