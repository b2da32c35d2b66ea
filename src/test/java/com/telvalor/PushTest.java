/*
 * Feeds push messages straight into MyGcmListenerService through send and checks what it posts to
 * the shadowed NotificationManager: the title, the text, and the extras of the launcher intent
 * that each notification's PendingIntent saved. The first test walks a table of message types and
 * clears the notifications between rounds. The second keeps two notifications on screen and checks
 * that each opens with its own action.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvalor.activities.BBLauncher;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppHarness {

	@Test
	public void eachMessageTypeGetsItsTitleAndOpensTheLauncherWithItsExtras() {
		MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Row columns are the type sent, the expected title, and the expected "action" extra,
		// where null skips that check. The last column is the url, which is sent and then expected
		// as the "url" extra when it is not null.
		String[][] cases = {
			{"deal", "TelvaLor", "deals", "http://www.amazon.com/dp/0142437247"},
			{"monthlydeals", "Deals of the month", "monthlydeals", null},
			{"alert", "TelvaLor found", "notifications", "http://deal"},
			{"news", "TelvaLor", null, "http://news"}};
		for (String[] c : cases) {
			send(service, c[0], c[3]);
			List<Notification> posted = shadowOf(manager).getAllNotifications();
			// cancelAll ends every round, so the list holds this message's notification last.
			Notification last = posted.get(posted.size() - 1);
			assertEquals(c[1], last.extras.getString(Notification.EXTRA_TITLE));
			// send sets the text to "message " plus the type, for example "message alert".
			assertEquals("message " + c[0], last.extras.getString(Notification.EXTRA_TEXT));
			Intent[] opens = shadowOf(last.contentIntent).getSavedIntents();
			Intent open = opens[opens.length - 1];
			assertEquals(BBLauncher.class.getName(), open.getComponent().getClassName());
			// An id can come round again, and the host merges extras into the pending intent of
			// the same request code: only those that the message sets are checked.
			if (c[2] != null)
				assertEquals(c[2], open.getStringExtra("action"));
			if (c[3] != null)
				assertEquals(c[3], open.getStringExtra("url"));
			manager.cancelAll();
		}
	}

	@Test
	public void eachNotificationShownOpensWhatItsOwnMessageAsked() {
		MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two messages can draw the same id, and then the second replaces the first.
		while (shadowOf(manager).size() < 2) {
			// Each try clears everything and resends both messages; the loop ends once the two
			// draw different ids and show together.
			manager.cancelAll();
			send(service, "monthlydeals", null);
			send(service, "alert", "http://deal");
		}
		for (Notification shown : shadowOf(manager).getAllNotifications()) {
			Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
			// Any title other than "Deals of the month" is taken as the alert, which must open
			// with "notifications".
			boolean monthly = "Deals of the month".equals(shown.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(monthly ? "monthlydeals" : "notifications", opens[opens.length - 1].getStringExtra("action"));
		}
	}

	static void send(MyGcmListenerService service, String type, String url) {
		Bundle data = new Bundle();
		data.putString("type", type);
		data.putString("message", "message " + type);
		data.putString("url", url);
		service.onMessageReceived("gcm", data);
	}
}
