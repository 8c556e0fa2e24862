/*
 * Robolectric tests for NotifyService and the receivers around it. They cover GCM registration and
 * its cached id, pushed messages passed to the engine or shown as notifications, and local
 * notifications posted now or through an AlarmManager alarm. Engine records the calls made to the
 * engine. Pushes go through the broadcast receiver, which starts GcmIntentService under a wake
 * lock, and the test checks that the lock is released when handling ends.
 */
package com.lorrelio.android.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorrelio.android.AppContext;
import com.meldatra.rotksea.MainActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	private MainActivity activity;
	private NotificationManager notifications;

	@Before
	public void start() {
		// Runs AsyncTask work inline so a registration's result is recorded before register()
		// reads it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Engine.clear();
	}

	@After
	public void stop() {
		// Restores Play Services availability after a test that switched it to SERVICE_MISSING.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}

	/**
	 * Clears first so last() returns only this registration's report.
	 */
	private Object[] register() {
		Engine.clear();
		NotifyService.register();
		return Engine.last("onNotifyRemoteRegister");
	}

	@Test
	public void registerAndUnregister() throws Exception {
		Object[] first = register();
		assertEquals(0, first[0]);
		String regid = (String) first[2];
		assertTrue(regid.startsWith("APA91b"));
		// The id is stored in the "MainActivity" preferences together with appVersion 1, the app's
		// version code.
		assertEquals(regid, activity.getSharedPreferences("MainActivity", 0).getString(NotifyService.PROPERTY_REG_ID, null));
		assertEquals(1, activity.getSharedPreferences("MainActivity", 0).getInt("appVersion", 0));

		// After unregister, register answers the stored id. Asking GCM directly gives a different
		// one, which shows the stored id was reused.
		NotifyService.unregister();
		assertEquals(regid, register()[2]); // the stored id, without asking the server
		assertNotEquals(regid, GoogleCloudMessaging.getInstance(activity).register(AppContext.gcmsenderid()));

		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		// Without Play Services, registration fails with -1, a message and no id.
		assertArrayEquals(new Object[] {-1, "system no support gcm remote notify", null}, register());
	}

	private void push(String title, String content) {
		// Builds the same RECEIVE broadcast GCM delivers, with the app's package as its category.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
				.putExtra("title", title).putExtra("content", content);
		activity.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver must have started GcmIntentService with a wake lock held; handling the
		// intent has to release it.
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void receive() {
		push("Hi", "there");
		Object[] received = Engine.last("onNotifyRemoteReceived");
		assertEquals(0, received[0]);
		// The extras arrive as a flat key, value array, so "content" and "there" sit next to each
		// other.
		assertTrue(Collections.indexOfSubList(java.util.Arrays.asList((String[]) received[2]),
				java.util.Arrays.asList("content", "there")) >= 0);

		// With no activity registered, a push is shown as a notification instead of going to the
		// engine.
		AppContext.set(null, null); // a process that a push woke, with no activity
		push("Big%20news", "read%20it");
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// Percent-encoded text is decoded: %20 becomes a space.
		assertEquals("Big news", shadowOf(shown).getContentTitle());
		assertEquals("read it", shadowOf(shown).getContentText());
		// A blank title falls back to the app's label, Rotksea.
		push(" ", "untitled");
		assertEquals("Rotksea", shadowOf(shadowOf(notifications).getAllNotifications().get(1)).getContentTitle());
		// A blank content shows nothing, so the count stays at 2.
		push("no content", " ");
		assertEquals(2, shadowOf(notifications).size());
	}

	@Test
	public void localNotifications() {
		// A zero delay posts at once, titled with the app's label and opening MainActivity when
		// tapped.
		assertTrue(NotifyService.addLocalNotication("name", "now", 0));
		Notification now = shadowOf(notifications).getNotification(0);
		assertEquals("Rotksea", shadowOf(now).getContentTitle());
		assertEquals("now", shadowOf(now).getContentText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(now.contentIntent).getSavedIntent().getComponent().getClassName());

		long before = System.currentTimeMillis();
		// A 90-second delay schedules an RTC_WAKEUP alarm about 90000 ms from now; one second of
		// slack allows for elapsed time.
		NotifyService.addLocalNotication("name", "later", 90);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 90000) < 1000);

		// While the game is in front the alarm shows nothing.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, MainActivity.class);
		ActivityManager tasks = (ActivityManager) activity.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(tasks).setTasks(Collections.singletonList(task));
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new LocalNotifyReceiver().onReceive(activity.getApplication(), fired);
		assertEquals("now", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());

		shadowOf(tasks).setTasks(Collections.emptyList());
		activity.sendBroadcast(fired);
		shadowOf(Looper.getMainLooper()).idle();
		// The alarm's notification reuses id 0, replacing "now" with "later".
		assertEquals("later", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());

		// clearAll removes every notification the service posted.
		NotifyService.clearAll();
		assertEquals(0, shadowOf(notifications).size());
		assertNull(shadowOf(notifications).getNotification(0));
	}
}
