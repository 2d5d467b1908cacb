/*
 * Runs a once-per-second countdown over six timers stored in the "TimeToNotify" shared
 * preferences, and posts a notification when each timer reaches zero. onCreate schedules the first
 * tick on a Handler. Each updateTime call either zeroes every counter and stops, when StopService
 * is set, or decrements the counters, writes them back and schedules itself again. The static
 * flags isServiceActive and StopService can be changed from outside, and the first tick after
 * isServiceActive is false reloads the counters from preferences. showPush builds each
 * notification, which opens the launcher activity of the package in PackageName when tapped.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	/**
	 * Package whose icon and launch intent showPush uses.
	 */
	public final String PackageName = "com.gs.worldwar.tank.battle";
	/**
	 * While false, the next tick reloads all six counters from preferences.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Checked on every tick; when true, the next tick zeroes every stored counter and stops the
	 * service.
	 */
	public static boolean StopService = false;
	public static String ReminderText, EnergyText;

	/**
	 * In-memory copies of the stored counters; the energy counter is in milliseconds, and the
	 * other five count ticks.
	 */
	int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft, dailyTimeLeft, weaklyTimeLeft, monthlyTimeLeft;


	@Override
	public void onCreate() {
		super.onCreate();
		// Reset so the first tick reads the counters from storage instead of keeping stale field
		// values.
		isServiceActive = false;
		StopService = false;
		// Drops any tick already queued before a fresh one is scheduled.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may recreate the service after killing it.
		return START_STICKY;
	}

	// Not used just implemented
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Bound to the looper of the thread that constructs the service, so every tick runs on that
	 * thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Any exception during a tick stops the service instead of scheduling the next tick, which
	 * ends the loop.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try {
				updateTime();
			} catch (Exception err) {
				stopSelf();
			}

		}
	};

	void updateTime() {
		Log.e("", " timer started ");

		if (StopService) {
			// Removes a pending tick so the loop ends here.
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();

			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();
			isServiceActive = false;
			stopSelf();

		} else {

			// Counters are loaded only once per activation, and later ticks work on the fields.
			if (!isServiceActive) {
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);

				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);

				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);

			}

			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", energyPushTimeLeft + "");
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			// Each new value is saved on every tick, so a later activation resumes from the saved
			// value instead of the original one.
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", reminderTimeLeft + "");
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft--;
			Log.e("Health Time Left", healthTimeLeft + "");
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft--;
			Log.e("Daily Time Left", dailyTimeLeft + "");
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weaklyTimeLeft--;
			Log.e("Weekly Time Left", weaklyTimeLeft + "");
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft--;
			Log.e("Monthly Time Left", monthlyTimeLeft + "");
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// The energy counter is in milliseconds and drops by 1000 per tick, so the window
			// (-1000, 0] is hit on exactly one tick. For example, a stored 2500 becomes 1500, then
			// 500, then -500 (push sent), then -1500 (no push).
			if (energyPushTimeLeft <= 0 && energyPushTimeLeft > -1000) {
				showPush("Energy is Full",
						"Your Energy is now Full!!\nCome back and take on the enemy tanks.",
						1);
			}

			// The other counters drop by 1 per tick, so only the value 0 falls in the window and
			// each push fires once. A counter that is already 0 (cleared or never set) stays silent.
			if (reminderTimeLeft <= 0 && reminderTimeLeft > -1) {
				showPush("Come Back!",
						"Enemy tanks are making a move, devise a plan against them",
						2);

			}

			if (healthTimeLeft <= 0 && healthTimeLeft > -1) {
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}
			if (dailyTimeLeft <= 0 && dailyTimeLeft > -1) {
				showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			}

			if (weaklyTimeLeft <= 0 && weaklyTimeLeft > -1) {
				showPush("Weekly competition has ended",
						"Click to Claim Your Rewards", 5);
			}

			if (monthlyTimeLeft <= 0 && monthlyTimeLeft > -1) {
				showPush("Monthly competition has ended",
						"Click to Claim Your Rewards", 6);
			}

			// The loop ends only when every counter is strictly past its firing window; for
			// example, a counter at -1 keeps the service ticking for one more second. Otherwise
			// another tick is scheduled one second later.
			if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1
					&& dailyTimeLeft < -1 && healthTimeLeft < -1
					&& reminderTimeLeft < -1
					&& energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			}
			else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}

	}

	@SuppressWarnings("deprecation")
	void showPush(CharSequence title, CharSequence text, int id) {
		Log.e("showPush", title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Resources res = getResources();
		int icon;

		try {

			// Uses the icon of the target package; if that package is not installed, it falls back
			// to this app's app_icon drawable.
			icon = getPackageManager()
					.getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e1) {
			icon = res.getIdentifier("app_icon", "drawable", getPackageName());

			e1.printStackTrace();

		}

		Notification notification = new Notification(icon, title,
				System.currentTimeMillis());

		// get default launcher activity

		Intent intent = getPackageManager().getLaunchIntentForPackage(
				PackageName);
		// With no launcher activity found, an empty intent still gives the notification a
		// PendingIntent.
		if (intent == null)
			intent = new Intent();
		// The notification id doubles as the request code, so each of the six pushes keeps its own
		// PendingIntent; FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id,
				intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, title, text, pendingIntent);

		// Tapping removes the notification, and sound and vibration use the device defaults.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Notifying with the same id replaces an earlier notification of that kind.
		if (mNotificationManager != null)
			mNotificationManager.notify(id, notification);
	}

	@Override
	public void onDestroy() {
		// Removing the callbacks here keeps the Handler from running ticks after the service is
		// destroyed.
		stopTimer();
		super.onDestroy();
	}

	public void stopTimer() {
		try {
			// Removes every queued post of mUpdateTime from the Handler.
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception ex) {

		}
	}

}
