/*
 * Drives the app's push handling by broadcasting the same RECEIVE intent the push service sends,
 * then checking where the message ends up. onTop sets the shadowed ActivityManager's task list to
 * decide whether the app or another package is in front. The tests then expect one of two
 * outcomes: a pushDialog with no notification, or a notification whose content intent reopens
 * MainActivity. In the second case the message is kept in preferences until OK. The last test
 * follows registration from MainActivity through MessageReceivingService to the REGISTER intent.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages: the dialog in front, the notification behind another app, MainActivity's stored message, registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ClubTest {

	@Test
	public void pushWithTheAppInFrontShowsTheDialogUntilOk() {
		// With the app's own package on top the app counts as being in front, so the notification
		// list must stay empty.
		onTop(app().getPackageName());
		push("message", "Pista 3 cerrada hoy", "title", "Aviso");
		pushDialog dialog = follow(pushDialog.class);
		assertEquals("Pista 3 cerrada hoy", text(dialog.getWindow().getDecorView(), R.id.txt_message));
		assertTrue(notifications().getAllNotifications().isEmpty());

		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(dialog.isFinishing());
		// OK leaves an empty string under message rather than removing the key, so the test
		// expects "" and not null.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("message", null));
	}

	@Test
	public void pushBehindAnotherAppNotifiesAndMainActivityShowsItUntilOk() {
		// Any package other than the app's own puts the app behind; the name only has to differ.
		onTop("com.android.chrome");
		push("message", "Torneo el sábado", "title", "Club");
		// When the app is behind, no activity is started; the message goes into a notification
		// instead.
		assertNull(nextStarted());
		// The notification is looked up by the id R.string.app_name, the id it is posted under.
		Notification n = notifications().getNotification(R.string.app_name);
		assertEquals("Club", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Torneo el sábado", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.club_icon72, n.getSmallIcon().getResId());

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Building MainActivity from the notification's saved intent repeats what a tap on the
		// notification would start.
		Dialog shown = messageDialog(Robolectric.buildActivity(MainActivity.class, open).setup().get());
		assertEquals("Torneo el sábado", ((TextView) shown.findViewById(R.id.txt_message)).getText().toString());
		// kept until OK: the next start shows it again, and after OK no more
		shown = messageDialog(Robolectric.buildActivity(MainActivity.class, open).setup().get());
		shown.findViewById(R.id.btn_ok).performClick();
		assertFalse(shown.isShowing());
		// After OK a fresh MainActivity shows no dialog holding txt_message, so messageDialog
		// returns null.
		assertNull(messageDialog(Robolectric.buildActivity(MainActivity.class, open).setup().get()));

		// IncomingMessageView dismisses the notification
		Robolectric.buildActivity(IncomingMessageView.class).setup();
		assertNull(notifications().getNotification(R.string.app_name));
	}

	@Test
	public void aMsgWithoutATitleIsTitledWithTheAppName() {
		onTop("com.android.chrome");
		// The key msg is taken as the message text just like message, and with no title the app
		// name becomes the title.
		push("msg", "Cerrado por lluvia");
		Notification n = notifications().getNotification(R.string.app_name);
		assertEquals(app().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Cerrado por lluvia", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void aPushWithOnlyATitleShowsNothing() {
		// Without message or msg nothing is shown: no activity starts and no notification is
		// posted, whichever app is in front, so onTop is not needed here.
		push("title", "Aviso");
		assertNull(nextStarted());
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void mainActivityRegistersForPushWithTheProjectNumber() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity's setup starts MessageReceivingService; the intent is taken from the
		// shadow's started-service queue and reused below to build the service.
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(MessageReceivingService.class.getName(), start.getComponent().getClassName());

		// startCommand(0, 1) passes flags 0 and start id 1; the service should then send the
		// REGISTER request and stop itself.
		MessageReceivingService service = Robolectric.buildService(MessageReceivingService.class, start).create().startCommand(0, 1).get();
		Intent register = shadowOf(app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(app().getString(R.string.project_number), register.getStringExtra("sender"));
		// Only the presence of the app extra is checked, not its contents.
		assertNotNull(register.getParcelableExtra("app"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Sends a push message as the push service delivers it. */
	private static void push(String... extras) {
		// The category carries the app's package name, as in the RECEIVE broadcast the push
		// receiver listens for.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
		// Extras are read as alternating key and value; for example ("message","A","title","B")
		// puts message=A and title=B, and an odd count would throw on the last key.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app().sendBroadcast(push);
		// Idling the main looper delivers the broadcast and runs whatever it posts before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Puts a task whose top activity belongs to that package in front. */
	private static void onTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only topActivity's package is used to decide who is in front; the ".Top" class name just
		// completes the ComponentName.
		task.topActivity = new ComponentName(packageName, packageName + ".Top");
		// setTasks replaces the running-task list with this single task, so it is the task in
		// front.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The stored-message dialog that MainActivity shows, or null. */
	private static Dialog messageDialog(MainActivity main) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A dialog's context wraps its activity, so the base context is compared by identity
			// with main. The txt_message check picks the message dialog out of any other dialogs
			// that activity shows.
			if (((ContextWrapper) d.getContext()).getBaseContext() == main && d.findViewById(R.id.txt_message) != null) {
				return d;
			}
		}
		return null;
	}
}
