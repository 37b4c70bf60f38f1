/*
 * Checks that the push library uses the app's sender ID and that a delivered message becomes
 * exactly one notification: it is titled with the app name, carries the message text, and opens
 * the library's PushHandlerActivity with the message in a "pushBundle" extra.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cloudfiveapp.push.CloudFivePush;
import com.cloudfiveapp.push.PushHandlerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Test
	public void incomingMessageBecomesANotificationOpeningThePushHandler() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.pushSenderID), CloudFivePush.getSenderId());

		// A message with neither "message" nor "alert" gives no notification.
		CloudFivePush.deliver(new Intent().putExtra("msgcnt", "1"));
		CloudFivePush.deliver(new Intent().putExtra("message", "Last call at the Beer Garden"));

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the second delivery posts a notification, so the count is 1 after both.
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
		assertEquals("Last call at the Beer Garden", shadowOf(n).getContentText().toString());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PushHandlerActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("Last call at the Beer Garden", opens.getBundleExtra("pushBundle").getString("message"));
	}
}
