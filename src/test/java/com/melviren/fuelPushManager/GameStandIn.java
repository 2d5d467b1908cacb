/*
 * Sets up in Robolectric what the host game gives MyService, then watches the service run.
 * installGame registers a launchable package, and store writes the six counters into the
 * preferences file the service reads. play builds and starts the service, then advances the main
 * looper one second at a time, printing the saved counters, each newly posted notification and
 * whether the service stopped itself.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the game that embeds the plug-in (a Unity game, not rebuilt here). It does only the
 * game's part: installs the game's package with an icon and a launcher activity, stores the six
 * timers, starts MyService as the host does, and sets MyService.StopService when asked to. Run:
 * mvn -q test -Dtest=GameStandIn -Dtimers=2500,3,-5,-5,-5,-5 -Dseconds=6 [-Dstop=K]
 */
@RunWith(RobolectricTestRunner.class)
public class GameStandIn {
	/**
	 * Key order matters: index i belongs to notification id i+1, and MyServiceTest shows the first
	 * counter falling by 1000 per tick and the rest by 1.
	 */
	static final String[] TIMERS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };

	/**
	 * The default app icon and an activity answering MAIN/LAUNCHER let getLaunchIntentForPackage
	 * resolve to packageName.MainActivity instead of returning null.
	 */
	static void installGame(String packageName) {
		PackageInfo game = new PackageInfo();
		game.packageName = packageName;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = packageName;
		game.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(game);
		ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
	}

	static SharedPreferences timers() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	}

	/**
	 * Needs at least six values or the loop throws, and extras are ignored. commit writes
	 * synchronously, so the counters are in place before the service is created.
	 */
	static void store(int... values) {
		SharedPreferences.Editor editor = timers().edit();
		for (int i = 0; i < TIMERS.length; i++)
			editor.putInt(TIMERS[i], values[i]);
		editor.commit();
	}

	/**
	 * A key never written reads back as 0.
	 */
	static int[] saved() {
		int[] values = new int[TIMERS.length];
		for (int i = 0; i < TIMERS.length; i++)
			values[i] = timers().getInt(TIMERS[i], 0);
		return values;
	}

	@Test
	public void play() {
		ServiceController<MyService> host = Robolectric.buildService(MyService.class);
		// PackageName is read from the built instance before create, so the launcher exists by the
		// time the first push is built.
		installGame(host.get().PackageName);
		store(Arrays.stream(System.getProperty("timers", "2500,3,-5,-5,-5,-5").split(","))
				.mapToInt(Integer::parseInt).toArray());
		MyService service = host.create().startCommand(0, 1).get();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification[] shown = new Notification[TIMERS.length + 1];
		// With the default -1 the flag is never set. With stop=K it is set just before second K+1
		// is idled, so stop=2 lets the service see it on the third tick.
		int stop = Integer.getInteger("stop", -1);
		for (int second = 1; second <= Integer.getInteger("seconds", 6); second++) {
			if (second == stop + 1)
				MyService.StopService = true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("second " + second + ": saved " + Arrays.toString(saved()));
			// A notification is printed only when the object for that id differs by reference from
			// last second's, so a reposted push shows again but an unchanged one does not.
			for (int id = 1; id < shown.length; id++) {
				Notification push = notifications.getNotification(id);
				if (push != null && push != shown[id])
					System.out.println("  push " + id + ": " + push.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " | " + push.extras.getCharSequence(Notification.EXTRA_TEXT) + " | icon " + push.icon
							+ " | tap opens " + shadowOf(push.contentIntent).getSavedIntent().getComponent());
				shown[id] = push;
			}
			if (shadowOf(service).isStoppedBySelf()) {
				System.out.println("service stopped itself");
				return;
			}
		}
	}
}
