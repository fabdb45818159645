/*
 * Checks the background service UCService. Its bill timer must store today's use and post a
 * warning notification. Its unread poll must show the main activity's red point, and repeated
 * starts must share one poll thread that ends with the service. A push broadcast must post a
 * notification only while the push setting is on. Notifications are read back from the shadow
 * NotificationManager under UCService.NOTIFY_MSG_ID, and each tap is checked through the intent
 * saved in its PendingIntent.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixrara.comm.Constant;
import com.ixrara.comm.UCService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotification;

public class UCServiceTest extends AppTestBase {

	private Notification message() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null until something is posted under that id; waitForMessage polls until it is.
		return shadowOf(nm).getNotification(UCService.NOTIFY_MSG_ID);
	}

	private Notification waitForMessage() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message() != null;
			}
		});
		return message();
	}

	/** The intent the notification's tap delivers. */
	private Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void billTimerStoresTodaysUseAndPostsTheLimitWarning() throws Exception {
		// The warning is asserted below, so an alert level of 100000 MB, with warning on, must
		// exceed what remains for the number.
		settings.edit().putString(Constant.SETTINGS_MOBILE, MOBILE).putString(Constant.SETTINGS_WARM, "1")
				.putString(Constant.SETTINGS_ALERTNUM, "100000").commit();
		// startCommand(0, 1) passes flags 0 and start id 1.
		Robolectric.buildService(UCService.class).create().startCommand(0, 1);
		Notification n = waitForMessage();
		// today's two seeded sessions of 13800138000
		assertEquals(12634521L + 36700160L, settings.getLong(Constant.SETTINGS_PK_TODAY, 0));
		ShadowNotification note = shadowOf(n);
		assertEquals("流量提醒", note.getContentTitle());
		assertTrue(note.getContentText().toString().contains("已低于您设置的提醒值100000MB"));
		assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
		assertEquals(4, tap(n).getIntExtra("pushType", 0));
		assertEquals(app.getString(R.string.baseUrl), tap(n).getStringExtra("pushlink"));
	}

	@Test
	public void unreadPollShowsTheBadge() throws Exception {
		login();
		final View point = main.findViewById(R.id.textView_red_point);
		// No unread messages are known yet, so the point starts hidden.
		assertEquals(View.GONE, point.getVisibility());
		// Calls onStartCommand on main's own UCService instance, so the badge it updates belongs
		// to this activity.
		main.getUCService().onStartCommand(new Intent(app, UCService.class), 0, 1);
		// the first poll comes after 10 s
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return point.getVisibility() == View.VISIBLE;
			}
		});
		// The poll also stores the count it found, 2 here.
		assertEquals(2, settings.getInt(Constant.UNREAD_MSG_NUM, 0));
	}

	/** The services' own threads; with waiting, only those asleep between polls. */
	private static Set<Thread> workers(boolean waiting) {
		// Matches threads whose class is nested in UCService (class name UCService$...). A poll
		// asleep between rounds is in TIMED_WAITING.
		Set<Thread> workers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(UCService.class.getName() + "$")
					&& (!waiting || t.getState() == Thread.State.TIMED_WAITING))
				workers.add(t);
		return workers;
	}

	@Test
	public void oneUnreadPollRunsHoweverOftenTheServiceStartsAndEndsWithIt() throws Exception {
		// Snapshots UCService threads left by earlier tests, so only new ones are counted.
		Set<Thread> before = workers(false);
		ServiceController<UCService> service = Robolectric.buildService(UCService.class).create().startCommand(0, 1)
				.startCommand(0, 2);
		// Half a second lets the poll thread start and go to sleep before its first round.
		Thread.sleep(500);
		Set<Thread> polls = workers(true);
		polls.removeAll(before);
		// Two start commands must still give a single sleeping poll.
		assertEquals(1, polls.size());
		service.destroy();
		Thread poll = polls.iterator().next();
		// Waits at most 5 s; the thread must have ended by then.
		poll.join(5000);
		assertFalse(poll.isAlive());
	}

	@Test
	public void pushBroadcastPostsANotificationThatOpensThePushWhileThePushSwitchIsOn() throws Exception {
		// The service is only created, not started, yet the broadcasts below are still handled.
		Robolectric.buildService(UCService.class).create();
		// With the push switch at 0, a broadcast must post nothing.
		settings.edit().putString(Constant.SETTINGS_PUSHSET, "0").commit();
		app.sendBroadcast(new Intent(UCService.PUSH_ACTION).putExtra("title", "五一流量优惠来啦"));
		idle();
		assertNull(message());
		settings.edit().putString(Constant.SETTINGS_PUSHSET, "1").commit();
		// The broadcast's title and content become the notification's texts, and its id and
		// pushType are carried on the tap as pushId and pushType.
		app.sendBroadcast(new Intent(UCService.PUSH_ACTION).putExtra("title", "系统维护通知")
				.putExtra("content", "本周日凌晨系统维护").putExtra("id", 3).putExtra("pushType", 3));
		Notification n = waitForMessage();
		assertEquals("系统维护通知", shadowOf(n).getContentTitle());
		assertEquals("本周日凌晨系统维护", shadowOf(n).getContentText());
		Intent tap = tap(n);
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(3, tap.getIntExtra("pushId", 0));
		assertEquals(3, tap.getIntExtra("pushType", 0));
	}
}
