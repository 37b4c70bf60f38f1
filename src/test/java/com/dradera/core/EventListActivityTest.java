/*
 * Checks the festival list screen from start to finish. It waits for both festivals to load, lays
 * out the list so that row views exist, and checks the row order and which rows show separators.
 * It then taps the first row and inspects the intent that is started. A second launch of the
 * screen is expected to open the hub for that festival straight away, so the choice carries over
 * between starts.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest extends FestivalTestCase {

	@Test
	public void listsFestivalsNewestFirstAndOpensTheTappedOne() {
		ActivityController<EventListActivity> controller = Robolectric.buildActivity(EventListActivity.class).setup();
		EventListActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.event_list);
		// The list fills from a background load, so the main looper runs until exactly two rows
		// are counted. Asserting right after setup would see an empty adapter.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// ListView creates row views only during layout, so without this measure and layout
		// getChildAt returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);

		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("Summer Beer Festival", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("Winter Ale Fest", ((TextView) second.findViewById(R.id.name)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.separator).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.separator).getVisibility());

		list.performItemClick(first, 0, list.getItemIdAtPosition(0));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(100, started.getLongExtra("event_id", 0));
		assertTrue(started.getBooleanExtra("event_list", false));

		// The festival opened last reopens on the next start.
		EventListActivity next = Robolectric.buildActivity(EventListActivity.class).setup().get();
		assertEquals(100, shadowOf(next).getNextStartedActivity().getLongExtra("event_id", 0));
	}
}
