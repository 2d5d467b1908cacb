/*
 * Checks MyService by storing counters through GameStandIn, starting the service, and advancing
 * the paused main looper one second per tick. Each test then reads back the saved counters, the
 * notifications the shadow manager recorded, and whether the service stopped itself. The cases
 * cover the countdown, notification content, firing once, stopping when counters run out or on the
 * static flag, and resuming in a new instance.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.GameStandIn.saved;
import static com.melviren.fuelPushManager.GameStandIn.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/**
	 * Counters are stored before create because the service starts from whatever the preferences
	 * hold, which newInstanceResumesFromSavedTimers relies on.
	 */
	private static MyService start(int... timers) {
		store(timers);
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void countsDownAndSavesEachSecond() {
		start(2500, 3, 5, 7, 9, 11);
		tick();
		// The first counter loses 1000 per tick and the others lose 1: 2500 becomes 1500, then
		// 500.
		assertArrayEquals(new int[] { 1500, 2, 4, 6, 8, 10 }, saved());
		tick();
		assertArrayEquals(new int[] { 500, 1, 3, 5, 7, 9 }, saved());
	}

	@Test
	public void pushesEachTimerWithTheGameAsTapTarget() {
		// Every counter is within one step of zero, so all six fire on the first tick. The game is
		// installed after start but before that tick, in time for the launch intent to resolve.
		MyService service = start(500, 1, 1, 1, 1, 1);
		GameStandIn.installGame(service.PackageName);
		tick();
		String[] titles = { "Energy is Full", "Come Back!", "Your purchase is complete", "Your upgrade is complete",
				"Weekly competition has ended", "Monthly competition has ended" };
		for (int id = 1; id <= 6; id++)
			assertEquals(titles[id - 1], notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
		Notification push = notifications.getNotification(6);
		assertEquals("Click to Claim Your Rewards", push.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(android.R.drawable.sym_def_app_icon, push.icon);
		assertEquals(Notification.FLAG_AUTO_CANCEL, push.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, push.defaults);
		assertEquals(service.getPackageManager().getLaunchIntentForPackage(service.PackageName).getComponent(),
				shadowOf(push.contentIntent).getSavedIntent().getComponent());
		assertFalse(shadowOf(notifications.getNotification(1).contentIntent).isCanceled());
	}

	@Test
	public void pushesWithoutTheGameInstalled() {
		// No launcher is registered here, yet the push still carries a PendingIntent with a saved
		// intent.
		start(500, -5, -5, -5, -5, -5);
		tick();
		Notification push = notifications.getNotification(1);
		assertEquals("Energy is Full", push.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertNotNull(shadowOf(push.contentIntent).getSavedIntent());
	}

	@Test
	public void firesOnTheTickItsWindowIsHitAndOnlyOnce() {
		// 3000 reaches 0 on the third tick and 1 reaches 0 on the first. cancelAll after each
		// second means any notification found later is a fresh post, which the zero check turns
		// into a failure.
		start(3000, 1, -5, -5, -5, -5);
		// Indexed by id, so slot 0 is unused.
		int[] firedAt = new int[3];
		for (int second = 1; second <= 6; second++) {
			tick();
			for (int id = 1; id <= 2; id++)
				if (notifications.getNotification(id) != null) {
					assertEquals("fired twice: " + id, 0, firedAt[id]);
					firedAt[id] = second;
				}
			manager.cancelAll();
		}
		assertEquals(3, firedAt[1]);
		assertEquals(1, firedAt[2]);
	}

	@Test
	public void stopsOnlyOnceEveryTimerIsPast() {
		// The last counter goes from 1 to 0 to -1 over two ticks while the service keeps running.
		// It stops itself only on the third tick.
		MyService service = start(-1000, -1, -1, -1, -1, 1);
		tick();
		tick();
		assertArrayEquals(new int[] { -3000, -3, -3, -3, -3, -1 }, saved());
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stopsOnRequestSavingZeros() {
		MyService service = start(5000, 5, 5, 5, 5, 5);
		tick();
		// On the next tick the service writes zeros to every key and stops, and later ticks leave
		// the zeros unchanged.
		MyService.StopService = true;
		tick();
		assertArrayEquals(new int[6], saved());
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		assertArrayEquals(new int[6], saved());
		// Neither instance posts anything, including this fresh one started on the zeroed
		// counters.
		Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		tick();
		assertEquals(0, notifications.size());
	}

	@Test
	public void newInstanceResumesFromSavedTimers() {
		MyService killed = start(5000, 5, 5, 5, 5, 5);
		tick();
		tick();
		// Halts the first instance so only the new one decrements. It resumes from the saved 3000
		// and 3s, and one tick later reaches 2000 and 2s.
		killed.stopTimer();
		Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		tick();
		assertArrayEquals(new int[] { 2000, 2, 2, 2, 2, 2 }, saved());
	}
}
