/*
 * Checks the reminder alarms driven by the tagged flag of festival items. Storing tagged=true
 * schedules an alarm five minutes before the item's release time on the festival's start date.
 * Firing that alarm through AlarmReceiver posts a notification that opens the item's detail page,
 * and storing tagged=false cancels the alarm. The second test shows that each tagged item gets its
 * own alarm, so untagging one leaves the others.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 20: reminders for tagged items with a release time. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends FestivalTestCase {

	@Test
	public void taggingSetsTheAlarmWhoseNotificationOpensTheItemAndUntaggingCancelsIt() {
		loadFestival();
		Context context = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		store(1001, "tagged", true);

		// the release time of day on the festival's start date, 5 minutes early
		Calendar release = Calendar.getInstance(), start = Calendar.getInstance();
		release.setTimeInMillis(read("events/100/items/1001", "releaseTime"));
		start.setTimeInMillis(read("events/100", "start"));
		// Only the time of day of releaseTime survives, because the date is replaced by the start
		// date. For example, a 14:00 release expects an alarm at 13:55 on the start day.
		release.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		release.add(Calendar.MINUTE, -5);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(release.getTimeInMillis(), alarm.getTriggerAtMs());

		// Feeds the alarm's saved intent straight to AlarmReceiver, as a firing alarm would.
		new AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("On tap in 5 minutes", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(true, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Harbor IPA (B12) - "));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ItemDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(FESTIVAL, open.getLongExtra("event_id", 0));
		ViewPager pager = Robolectric.buildActivity(ItemDetailActivity.class, open).setup().get().findViewById(R.id.viewPager);
		// The pager's current page must show Harbor IPA, so the notification opens the pager at
		// the tagged item.
		View page = ((ItemDetailActivity.ItemPageAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
		assertEquals("Harbor IPA", ((TextView) page.findViewById(R.id.name)).getText().toString());

		store(1001, "tagged", false);
		// Untagging leaves no alarm scheduled.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void eachTaggedItemKeepsItsOwnReminder() {
		loadFestival();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		store(1001, "tagged", true);
		store(1004, "tagged", true);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		store(1001, "tagged", false);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// The remaining alarm belongs to 1004. Its intent carries item_id as an int extra, which
		// is why getIntExtra reads it.
		assertEquals(1004, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("item_id", 0));
	}
}
