/*
 * Sends Getui pass-through broadcasts to the app and checks the notifications it posts. Each
 * payload carries '|'-separated fields: project code, message type, record id, title and content.
 * A message for a project other than the stored account's posts nothing. For each of three types,
 * the notification's tap intent is a broadcast to NotificationClickReceiver; sending it switches
 * back to the message's account and starts the matching detail screen with the record id in its
 * extra, and that screen is then opened and must show the record's data.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.project.clgl.bll.User;
import com.project.clgl.utility.NotificationClickReceiver;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTest {

	@Test
	public void pushForTheStoredProjectNotifiesAndItsTapOpensTheRecord() throws Exception {
		login("cly", "123", MaterialemployeeActivity.class);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);

		push("GC002|1|31|新计划|另一项目");
		assertEquals("another project's message posts nothing", 0, nm.size());

		// type, id, screen, a field it fills from the server and the value shown for that record
		Object[][] cases = {
				{ "1", "29", MainJhInfo.class, "MainJhId", R.id.txtBzr, "钱明" },
				{ "2", "1", YanshouInfoViewActivity.class, "ysid", R.id.tvtczbh, "ZJ-240303" },
				{ "3", "YS0001", XjInfo.class, "Ysbh", R.id.tvtczbh, "ZJ-240303" } };
		for (Object[] c : cases) {
			push("GC001|" + c[0] + "|" + c[1] + "|标题|内容");
			List<Notification> posted = nm.getAllNotifications();
			assertEquals("type " + c[0] + " posts a notification", 1, posted.size());
			Notification n = posted.get(0);
			// getSavedIntent returns the Intent that the PendingIntent wraps.
			Intent saved = shadowOf(n.contentIntent).getSavedIntent();
			assertTrue(shadowOf(n.contentIntent).isBroadcastIntent());
			assertEquals(NotificationClickReceiver.class.getName(), saved.getComponent().getClassName());

			// meanwhile the person switched to the GC002 account; the tap switches back to the message's one
			User.SetcurrentUser(RuntimeEnvironment.getApplication(), "cly2", "GC002", "6", "");
			n.contentIntent.send();
			// Idling the main looper runs the receiver before the started activity is checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = started((Class<?>) c[2]);
			assertEquals(c[1], opened.getStringExtra((String) c[3]));
			assertEquals("cly GC001", User.CurrentUsername(RuntimeEnvironment.getApplication()) + " "
					+ User.currentGcbm(RuntimeEnvironment.getApplication()));
			@SuppressWarnings("unchecked")
			Activity screen = open((Class<Activity>) c[2], opened);
			int field = (Integer) c[4];
			waitUntil("type " + c[0] + " record shown", () -> c[5].equals(text(screen, field)));
			// Cancelling leaves the next case to find exactly one notification.
			manager.cancelAll();
		}
	}

	/** A Getui pass-through message as the SDK broadcasts it to the app's receiver. */
	private static void push(String payload) {
		Intent intent = new Intent("com.igexin.sdk.action.clgl").putExtra("action", 10001)
				.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)).putExtra("taskid", "task1")
				.putExtra("messageid", "msg1");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// sendBroadcast only queues the delivery; idling the main looper delivers it before the
		// caller inspects the notification manager.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
