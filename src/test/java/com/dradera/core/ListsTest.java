/*
 * Robolectric tests of the festival's list screens: schedule, vendors, the beer, spirit and wine
 * lists, to-do and favourites. Each test opens a hub activity on FESTIVAL through the HubTest
 * helpers, reads rows back with column or text, and acts through clicks, searches, tabs or the
 * sort spinner. Tags, ratings and the sort choice are checked twice: once in the content provider
 * or shared preferences, then by opening a fresh hub and seeing the state come back. Rows are read
 * only after layout, because a ListView has no child views until it is laid out.
 */
package com.dradera.core;

import static com.dradera.core.MainActivity.*;
import static com.dradera.core.HubTest.header;
import static com.dradera.core.HubTest.hub;
import static com.dradera.core.HubTest.layout;
import static com.dradera.core.HubTest.open;
import static com.dradera.core.HubTest.rows;
import static com.dradera.core.HubTest.search;
import static com.dradera.core.HubTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends FestivalTestCase {

	/**
	 * Returns one entry per laid-out child row: the section header when headers is true (id is
	 * then unused), otherwise the text of view id in that row. It lays the list out first, and it
	 * covers only the child views the layout produced, which need not be every adapter item.
	 */
	static List<String> column(ListView list, int id, boolean headers) {
		layout(list);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			result.add(headers ? header(list.getChildAt(i)) : text(list.getChildAt(i), id));
		return result;
	}

	/** The shown list once its rows have these names, in this order. */
	static ListView shows(MainActivity hub, String... names) {
		ListView list = hub.findViewById(android.R.id.list);
		// Polls until the names match. If waitFor gives up with an AssertionError, the
		// assertEquals below fails again with both lists in its message, so a wrong order is
		// readable in the failure.
		try {
			waitFor(() -> column(list, R.id.name, false).equals(Arrays.asList(names)));
		} catch (AssertionError timedOut) {
			assertEquals(Arrays.asList(names), column(list, R.id.name, false));
		}
		return list;
	}

	@Test
	public void scheduleShowsDaysAndTimesSearchesAndKeepsTags() {
		MainActivity hub = hub(FESTIVAL);
		open(hub, SECTION_SCHEDULE);
		ListView list = rows(hub, 6);
		// Only the first row of each day carries a date header; null means the row sits under the
		// header above it.
		String[] headers = { "Saturday, June 12, 2027", null, null, null, "Sunday, June 13, 2027", null };
		for (int i = 0; i < 6; i++)
			assertEquals(headers[i], header(list.getChildAt(i)));
		assertEquals("Cask Ale Corner", text(list.getChildAt(0), R.id.name));
		assertEquals("Beer Garden", text(list.getChildAt(0), R.id.venue));
		assertEquals("All day", text(list.getChildAt(0), R.id.time));
		// \W matches any non-word character, so the pattern holds whichever kind of space the
		// formatter puts before PM and whatever separator sits between the two times.
		assertTrue(text(list.getChildAt(1), R.id.time).matches("12:00\\W+12:30\\WPM"));
		assertEquals("Live Music: The Hop Pickers", text(list.getChildAt(3), R.id.name));
		assertTrue(text(list.getChildAt(3), R.id.time).matches("6\\WPM - close"));

		search(hub, "cheese");
		list = rows(hub, 1);
		assertEquals("Beer and Cheese Pairing", text(list.getChildAt(0), R.id.name));
		// Tagging the only search result must write tagged=1 to the provider's events for event
		// 100, and exactly one such row is expected.
		list.getChildAt(0).findViewById(R.id.tagged).performClick();
		Cursor tagged = resolver().query(uri("events/100/events"), new String[] { "name" }, "tagged=?", new String[] { "1" }, null);
		assertEquals(1, tagged.getCount());
		tagged.close();

		// A fresh hub rereads the data: the cheese pairing is the fifth row, index 4, so only that
		// row's tag shows as selected.
		MainActivity again = hub(FESTIVAL);
		open(again, SECTION_SCHEDULE);
		list = rows(again, 6);
		for (int i = 0; i < 6; i++)
			assertEquals(i == 4, list.getChildAt(i).findViewById(R.id.tagged).isSelected());
	}

	@Test
	public void vendorsShowLettersPlacesBoothsSearchFilterAndTags() {
		MainActivity hub = hub(FESTIVAL);
		open(hub, SECTION_VENDORS);
		// Vendors are grouped by the first letter of the name, with a header on the first row of
		// each letter.
		ListView list = rows(hub, 6);
		assertEquals("A", header(list.getChildAt(0)));
		assertEquals("B", header(list.getChildAt(1)));
		assertEquals("Astoria, OR", text(list.getChildAt(0), R.id.city));
		assertEquals("Namur, Namur, Belgium", text(list.getChildAt(1), R.id.city));
		assertEquals("Booth A10", text(list.getChildAt(1), R.id.booth));

		// The Belgian vendor is tagged before searching, so the filtered row can show that the tag
		// survives the list being rebuilt.
		list.getChildAt(1).findViewById(R.id.tagged).performClick();
		search(hub, "belg", true);
		list = rows(hub, 1);
		assertEquals("Brasserie Mont Blanche", text(list.getChildAt(0), R.id.name));
		assertTrue(list.getChildAt(0).findViewById(R.id.tagged).isSelected());
		// After a submitted search, the list follows what is typed next.
		search(hub, "anchor");
		shows(hub, "Anchor Point Brewing");
		// An empty search restores the full list before the fragment is swapped.
		search(hub, "");

		// A new fragment copies the current list's arguments and narrows itemType to Spirit.
		// commitNow finishes the swap before rows() looks, and only the distillery is left.
		VendorListFragment spirits = new VendorListFragment();
		spirits.setArguments(hub.getSupportFragmentManager().findFragmentById(android.R.id.content).getArguments());
		spirits.getArguments().putString("itemType", "Spirit");
		hub.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, spirits).commitNow();
		list = rows(hub, 1);
		assertEquals("Copper Still Distillery", text(list.getChildAt(0), R.id.name));
	}

	@Test
	public void sortsGiveTheirOrdersAndHeadersInStepAndAreRemembered() {
		MainActivity hub = hub(FESTIVAL);
		open(hub, SECTION_BEER);
		// The default sort is by name, with one letter header per row here because every beer
		// starts with a different letter.
		ListView list = shows(hub, "Bitter Truth", "Golden Abbey Tripel", "Harbor IPA", "Kelp Stout", "Lagerhead Pils", "Quiet Monk", "Wheat Wave", "Zephyr Session IPA");
		assertEquals(Arrays.asList("B", "G", "H", "K", "L", "Q", "W", "Z"), column(list, 0, true));

		TabLayout tabs = hub.findViewById(R.id.tabs);
		Spinner spinner = hub.findViewById(R.id.sort);
		// orders[k] is the expected row order for sort k+1 and headers.get(k) its header column:
		// sort 1 heads rows with vendor names, sort 2 with styles, and sorts 3 and 4 show no
		// headers.
		String[][] orders = {
				{ "Harbor IPA", "Kelp Stout", "Wheat Wave", "Golden Abbey Tripel", "Quiet Monk", "Bitter Truth", "Lagerhead Pils", "Zephyr Session IPA" },
				{ "Harbor IPA", "Zephyr Session IPA", "Bitter Truth", "Kelp Stout", "Wheat Wave", "Lagerhead Pils", "Golden Abbey Tripel", "Quiet Monk" },
				{ "Bitter Truth", "Lagerhead Pils", "Zephyr Session IPA", "Golden Abbey Tripel", "Quiet Monk", "Harbor IPA", "Kelp Stout", "Wheat Wave" },
				{ "Harbor IPA", "Bitter Truth", "Golden Abbey Tripel", "Kelp Stout", "Lagerhead Pils", "Quiet Monk", "Wheat Wave", "Zephyr Session IPA" } };
		List<List<String>> headers = Arrays.asList(
				Arrays.asList("Anchor Point Brewing", null, null, "Brasserie Mont Blanche", null, "Joe's Brewing", null, null),
				Arrays.asList("American IPA", null, "Best Bitter", "Dry Stout", "Hefeweizen", "Pilsner", "Tripel", null),
				Arrays.asList(null, null, null, null, null, null, null, null),
				Arrays.asList(null, null, null, null, null, null, null, null));
		// Selecting tab n must show order n, move the spinner to n and store n under "sort" in the
		// "preferences" file. The default of -1 makes a missing value fail.
		for (int sort = 1; sort <= 4; sort++) {
			tabs.getTabAt(sort).select();
			list = shows(hub, orders[sort - 1]);
			assertEquals(sort, spinner.getSelectedItemPosition());
			assertEquals(headers.get(sort - 1), column(list, 0, true));
			assertEquals(sort, hub.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("sort", -1));
		}

		// The spinner moves the tabs along, and the choice holds when the list opens again.
		spinner.setSelection(2);
		shows(hub, orders[1]);
		assertEquals(2, tabs.getSelectedTabPosition());
		MainActivity again = hub(FESTIVAL);
		open(again, SECTION_BEER);
		shows(again, orders[1]);
		assertEquals(2, ((Spinner) again.findViewById(R.id.sort)).getSelectedItemPosition());
		assertEquals(2, ((TabLayout) again.findViewById(R.id.tabs)).getSelectedTabPosition());
	}

	@Test
	public void listsSearchTagAndShowRatingsAndGlasses() {
		loadFestival();
		// Rating 4 goes on item 1001, which the beer list shows as Harbor IPA, before the hub
		// opens.
		store(1001, "rating", 4);
		MainActivity hub = hub(FESTIVAL);
		open(hub, SECTION_SPIRIT);
		shows(hub, "Copper Reserve Bourbon", "Rye Whisper");
		open(hub, SECTION_WINE);
		assertEquals("Pinot Noir", text(shows(hub, "Estate Pinot Noir", "Sunset Rose of Pinot").getChildAt(0), R.id.style));

		open(hub, SECTION_BEER);
		ListView list = shows(hub, "Bitter Truth", "Golden Abbey Tripel", "Harbor IPA", "Kelp Stout", "Lagerhead Pils", "Quiet Monk", "Wheat Wave", "Zephyr Session IPA");
		// In name order Harbor IPA is row 2 and Kelp Stout row 3. Only Harbor IPA has a rating, so
		// Kelp Stout's stars are GONE.
		View harbor = list.getChildAt(2), kelp = list.getChildAt(3);
		RatingView stars = harbor.findViewById(R.id.rating);
		assertEquals(View.VISIBLE, stars.getVisibility());
		assertEquals(4, stars.getRating());
		assertEquals(View.GONE, kelp.findViewById(R.id.rating).getVisibility());
		assertEquals("Booth B12", text(harbor, R.id.booth));
		assertEquals("Anchor Point Brewing", text(harbor, R.id.vendor));
		GlassView glass = harbor.findViewById(R.id.logo);
		// GlassView keeps its glass shape and srm value in private fields, so they are read
		// through reflection.
		assertEquals("apint", ReflectionHelpers.getField(glass, "glass"));
		assertEquals(7, (int) ReflectionHelpers.getField(glass, "srm"));
		glass = kelp.findViewById(R.id.logo);
		assertEquals("mug", ReflectionHelpers.getField(glass, "glass"));
		assertEquals(40, (int) ReflectionHelpers.getField(glass, "srm"));

		// The search matches two items, the second being Quiet Monk. Tagging it must leave exactly
		// one tagged item in event 100.
		search(hub, "tripel");
		list = shows(hub, "Golden Abbey Tripel", "Quiet Monk");
		list.getChildAt(1).findViewById(R.id.tagged).performClick();
		Cursor tagged = resolver().query(uri("events/100/items"), new String[] { "name" }, "tagged=?", new String[] { "1" }, null);
		assertTrue(tagged.moveToFirst());
		assertEquals("Quiet Monk", tagged.getString(1));
		assertEquals(1, tagged.getCount());
		tagged.close();

		MainActivity again = hub(FESTIVAL);
		open(again, SECTION_BEER);
		// In a fresh hub Quiet Monk is row 5 and holds the only selected tag.
		list = shows(again, "Bitter Truth", "Golden Abbey Tripel", "Harbor IPA", "Kelp Stout", "Lagerhead Pils", "Quiet Monk", "Wheat Wave", "Zephyr Session IPA");
		for (int i = 0; i < 8; i++)
			assertEquals(i == 5, list.getChildAt(i).findViewById(R.id.tagged).isSelected());
	}

	@Test
	public void toDoAndFavouritesListTheirItemsAndShareThem() {
		loadFestival();
		// Items 1001 and 1201 are tagged, and 1001, 1002 and 1101 are rated. The to-do list shows
		// the tagged items, and favourites shows the items rated 3 and 4 while leaving out the one
		// rated 2.
		store(1001, "tagged", true);
		store(1201, "tagged", true);
		store(1001, "rating", 4);
		store(1002, "rating", 2);
		store(1101, "rating", 3);
		MainActivity hub = hub(FESTIVAL);

		open(hub, SECTION_TODO);
		shows(hub, "Estate Pinot Noir", "Harbor IPA");
		// Menu item 3 shares the list. The started activity is a chooser whose EXTRA_INTENT holds
		// the send intent with the text and subject.
		shadowOf(hub).clickMenuItem(3);
		Intent shared = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = shared.getStringExtra(Intent.EXTRA_TEXT);
		// Each to-do line reads name (vendor: booth), and the Harbor IPA line is followed by a
		// time; only the start of the text is compared.
		assertTrue(text, text.startsWith("Estate Pinot Noir (Vine Hill Winery: C7) \nHarbor IPA (Anchor Point Brewing: B12) 2:00"));
		assertEquals("TO-DO List", shared.getStringExtra(Intent.EXTRA_SUBJECT));

		open(hub, SECTION_FAVORITES);
		shows(hub, "Copper Reserve Bourbon", "Harbor IPA");
		shadowOf(hub).clickMenuItem(3);
		shared = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Each favourite line ends with its rating out of 5 and a newline.
		assertEquals("Copper Reserve Bourbon (Copper Still Distillery: C2) 3/5\nHarbor IPA (Anchor Point Brewing: B12) 4/5\n", shared.getStringExtra(Intent.EXTRA_TEXT));
	}
}
