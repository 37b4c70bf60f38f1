/*
 * Drives EventDetailActivity under Robolectric with the festival data loaded. open builds the
 * screen through setup with the extras a schedule row passes, and page fetches the view of the
 * pager's current fragment. The tests check the pager of events at the same venue, the stored tag,
 * the venue link, the share and calendar intents, the menu after recreation and up navigation.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: event detail, opened from a schedule row. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest extends FestivalTestCase {

	/** Starts the screen as the schedule's row tap does. */
	private static EventDetailActivity open(long eventId) {
		Intent intent = new Intent().putExtra("event_id", eventId).putExtra("parent_event_id", FESTIVAL).putExtra("caller", "eventlist");
		// setup() runs create, start, post-create, resume and visible, so the pager and its first
		// pages exist on return.
		return Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
	}

	private static View page(EventDetailActivity activity) {
		ViewPager pager = activity.findViewById(R.id.viewPager);
		// Goes through the adapter's getFragment, since ViewPager keeps no direct link from a
		// position to its page view.
		return ((EventDetailActivity.EventPageAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
	}

	@Test
	public void showsTheTappedEventAmongItsVenuesEventsStoresTheTagAndOpensTheVenue() {
		loadFestival();
		EventDetailActivity activity = open(103);
		ViewPager pager = activity.findViewById(R.id.viewPager);
		// Main Hall holds 102, 103, 105 and 106, in time order
		assertEquals(4, pager.getAdapter().getCount());
		// Page 1, because 103 is second of the four in time order.
		assertEquals(1, pager.getCurrentItem());
		View root = page(activity);
		assertEquals("Homebrew Talk", text(root, R.id.eventName));
		// Built with DateUtils in the test's default time zone, so the expected weekday and date
		// follow that zone rather than UTC.
		String date = DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), Instant.parse("2027-06-12T15:00:00Z").toEpochMilli(),
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
		// The message argument prints the actual text when the prefix differs.
		assertTrue(text(root, R.id.eventTime), text(root, R.id.eventTime).startsWith(date + " : "));
		assertEquals("Main Hall", text(root, R.id.eventVenue));
		assertEquals("Ask the brewers anything.", text(root, R.id.eventDescription));
		assertFalse(root.findViewById(R.id.tagged).isSelected());

		root.findViewById(R.id.tagged).performClick();
		assertEquals(1, read("events/103", "tagged"));
		// A freshly opened screen shows the tag as selected, so the state comes from the stored
		// value, not the first screen's view.
		assertTrue(page(open(103)).findViewById(R.id.tagged).isSelected());

		root.findViewById(R.id.eventVenue).performClick();
		Intent venue = shadowOf(activity).getNextStartedActivity();
		assertEquals(VenueDetailActivity.class.getName(), venue.getComponent().getClassName());
		assertEquals(11, venue.getLongExtra("venue_id", 0));
	}

	@Test
	public void shareAndAddToCalendarCarryTheEvent() {
		loadFestival();
		ShadowActivity activity = shadowOf(open(102));

		// Menu item 2 shares through a chooser wrapping ACTION_SEND; item 1 below edits a calendar
		// event.
		activity.clickMenuItem(2);
		Intent chooser = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Opening Toast - Main Hall @ "));
		assertEquals("The brewers raise the first glass.", share.getStringExtra(Intent.EXTRA_TEXT));

		activity.clickMenuItem(1);
		Intent calendar = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Opening Toast", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Main Hall, 100 River Road, Building A", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertEquals("The brewers raise the first glass.", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
		// Times are epoch milliseconds, 12:00 to 12:30 UTC, a half-hour slot.
		assertEquals(Instant.parse("2027-06-12T12:00:00Z").toEpochMilli(), calendar.getLongExtra("beginTime", 0));
		assertEquals(Instant.parse("2027-06-12T12:30:00Z").toEpochMilli(), calendar.getLongExtra("endTime", 0));
		// The default of true makes the check fail if the allDay extra is missing, not only if it
		// is true.
		assertFalse(calendar.getBooleanExtra("allDay", true));
	}

	@Test
	public void menuReachesTheShownPageAfterTheScreenIsRecreated() {
		loadFestival();
		Intent intent = new Intent().putExtra("event_id", 102L).putExtra("parent_event_id", FESTIVAL);
		// recreate destroys the activity and builds a new one, which controller.get then returns;
		// no caller extra is passed here.
		ActivityController<EventDetailActivity> controller = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().recreate();
		shadowOf(controller.get()).clickMenuItem(2);
		Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Opening Toast - Main Hall @ "));
	}

	@Test
	public void upGoesBack() {
		loadFestival();
		EventDetailActivity activity = open(102);
		// android.R.id.home is the action bar's up button.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
