/*
 * Checks the push path. FirebaseMessagingService either only posts a notification or opens
 * FirebaseDialogActivity. The tests also cover the dialog's buttons, the launcher badge set from
 * the unread count, and MainActivity opening a pushed item. Dialogs are built straight from
 * intents carrying the extras the service passes on.
 */
package com.norbevia.engsaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.List;

public class PushTest extends AppTest {

	static RemoteMessage message(String push_type) throws Exception {
		Bundle data = new Bundle();
		// The message travels URL-encoded in EUC-KR; the notification and dialog checks expect the
		// decoded text.
		data.putString("message", URLEncoder.encode("오늘의 표현이 도착했어요", "EUC-KR"));
		data.putString("board_type", "M");
		data.putString("board_index", "5");
		data.putString("push_img", "");
		if (push_type != null) data.putString("push_type", push_type);
		return new RemoteMessage(data);
	}

	static FirebaseDialogActivity dialog(String push_img) {
		Intent intent = new Intent().putExtra("title", "초간단생활영어").putExtra("msg", "오늘의 표현")
				.putExtra("push_img", push_img).putExtra("board_type", "M").putExtra("board_index", "5");
		return Robolectric.buildActivity(FirebaseDialogActivity.class, intent).setup().get();
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void typeBPostsOnlyTheNotification() throws Exception {
		Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(message("B"));
		// Type "B" gives exactly one notification, tagged "engsaying_Noti" with id 1, and starts
		// no activity.
		assertEquals(1, shadowOf(notifications()).size());
		Notification notification = shadowOf(notifications()).getNotification("engsaying_Noti", 1);
		assertEquals("초간단생활영어", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("오늘의 표현이 도착했어요", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Its tap intent opens MainActivity with the board extras, which MainActivity routes
		// through the purchase check.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("5", tap.getStringExtra("board_index"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void otherPushesOpenTheDialogFromMainActivityOrAsNewTask() throws Exception {
		FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
		// With no MainActivity in Application.mContext, the dialog starts from the service, which
		// is not an activity, so it must carry FLAG_ACTIVITY_NEW_TASK.
		service.onMessageReceived(message(null));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FirebaseDialogActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("오늘의 표현이 도착했어요", started.getStringExtra("msg"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// An earlier dialog is open, and a new push must finish it so only one shows.
		FirebaseDialogActivity earlier = dialog("");
		MainActivity main = launch();
		service.onMessageReceived(message("A"));
		assertTrue(earlier.isFinishing());
		// Once MainActivity is registered, the dialog is started from it, with backgroud set to
		// "N".
		started = shadowOf(main).getNextStartedActivity();
		assertEquals("N", started.getStringExtra("backgroud"));
		assertEquals("M", started.getStringExtra("board_type"));
	}

	@Test
	public void okOpensTheBoardAndClearsNotificationsCancelCloses() throws Exception {
		// A pending notification is posted so the OK path can be seen clearing it.
		notifications().notify("engsaying_Noti", 1, new Notification());
		FirebaseDialogActivity ok = dialog("");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("오늘의 표현", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(ok::isFinishing);
		Intent main = shadowOf(ok).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("5", main.getStringExtra("board_index"));
		// OK also cancels every notification of the app.
		assertEquals(0, shadowOf(notifications()).size());

		FirebaseDialogActivity cancel = dialog("");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(cancel::isFinishing);
		// Cancel only closes; it opens nothing.
		assertNull(shadowOf(cancel).getNextStartedActivity());
	}

	@Test
	public void badgeCountsUnreadItemsOrFallsBackToOne() throws Exception {
		// The saved premium mark is set back so the server counts 3 items newer than it.
		app.getSharedPreferences("SaveLast", 0).edit().putString("premium", "2026-11-06 09:00:00").commit();
		dialog("img/1.png");
		waitFor(() -> badges().size() == 1);
		assertEquals(3, badges().get(0).getIntExtra("badge_count", -1));
		assertEquals("com.norbevia.engsaying.LoadingActivity", badges().get(0).getStringExtra("badge_count_class_name"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Only JSON_POST objects made after this see the unreachable address, so the next dialog's
		// count call fails and the badge falls back to 1. AppServer.start in the next test sets
		// the property back.
		System.setProperty("domain_url", "http://127.0.0.1:1/eng2/");
		dialog("img/1.png");
		waitFor(() -> badges().size() == 2);
		assertEquals(1, badges().get(1).getIntExtra("badge_count", -1));

		// Closed before the count came: the badge is set, but no dialog shows.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(FirebaseDialogActivity.class, new Intent().putExtra("push_img", "img/1.png")).create().get().finish();
		waitFor(() -> badges().size() == 3);
		// The same dialog object means the finished activity created none.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mainActivityOpensThePushedBoardThroughThePurchaseCheck() throws Exception {
		Intent push = new Intent().putExtra("board_type", "M").putExtra("board_index", "5");
		// Push extras without the purchase flag raise only the overlay.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
		assertEquals(View.VISIBLE, main.ad_block_layout.getVisibility());

		app.getSharedPreferences("InApp", 0).edit().putBoolean("InApp", true).commit();
		MainActivity bought = Robolectric.buildActivity(MainActivity.class, push).setup().get();
		waitFor(() -> bought.detail_layout.getVisibility() == View.VISIBLE);
		// Item 5 of board M was fetched, so the extras went through DetailView.
		assertEquals("Let's call it a day.", bought.detail_title.getText().toString());
		assertEquals(View.GONE, bought.ad_block_layout.getVisibility());
	}

	List<Intent> badges() {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// Keeps only the badge-update broadcasts.
		all.removeIf(intent -> !"android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()));
		return all;
	}
}
