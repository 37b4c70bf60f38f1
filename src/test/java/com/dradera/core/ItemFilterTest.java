/*
 * Drives the beer list's filter dialog on the hub. Each test starts the hub on its beer section
 * and waits for all eight sample beers to show. It then opens the dialog from the filter menu
 * item, sets every switch and checkbox so that only the given ones are ticked, and confirms. After
 * each confirmation the list is laid out and its sorted row names are compared with the expected
 * set, retrying until they match or the wait runs out. The menu icon is also checked to switch
 * between the plain and enabled filter drawables.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The beer list's filter menu item, its dialog and the list each filter leaves (names from
 * stubs/data/events/100.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemFilterTest extends FestivalTestCase {
	/**
	 * Every beer of the sample event; the list shows all of them whenever no filter applies.
	 */
	private static final String[] ALL = { "Harbor IPA", "Kelp Stout", "Wheat Wave", "Bitter Truth", "Lagerhead Pils",
			"Zephyr Session IPA", "Golden Abbey Tripel", "Quiet Monk" };
	/**
	 * Every checkable control in the dialog, master switch first. dialog sets each one, so a tick
	 * left over from an earlier dialog never carries into the next.
	 */
	private static final int[] TICKS = { R.id.enable_item_filters, R.id.favorites, R.id.tap_time, R.id.booth,
			R.id.real_ale, R.id.tagged, R.id.style, R.id.region, R.id.ibus, R.id.abv, R.id.srm };

	private MainActivity activity;
	private ListView list;

	@Test
	public void yesNoFiltersNarrowTheListAndTheSwitchTurnsThemOff() {
		loadFestival();
		// Two beers are tagged before the hub opens, and the tagged filter below depends on that.
		for (long id : new long[] { 1003, 1007 })
			store(id, "tagged", true);
		openBeers();
		assertIcon(R.drawable.ic_action_filter);

		// Tap time alone narrows the list to three beers and turns the menu icon to its enabled
		// drawable.
		ok(dialog(R.id.enable_item_filters, R.id.tap_time));
		shows("Harbor IPA", "Bitter Truth", "Golden Abbey Tripel");
		assertIcon(R.drawable.ic_action_filter_enabled);

		// Each dialog replaces the earlier ticks, so real ale applies here without tap time.
		ok(dialog(R.id.enable_item_filters, R.id.real_ale));
		shows("Kelp Stout", "Bitter Truth");

		ok(dialog(R.id.enable_item_filters, R.id.tagged));
		// Two beers remain under the tagged box, as many as were stored as tagged above.
		shows("Wheat Wave", "Golden Abbey Tripel");

		// Cancel must leave the applied filter untouched, even though the ticks in the dialog were
		// changed before it closed.
		dialog(R.id.enable_item_filters, R.id.tap_time).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		shows("Wheat Wave", "Golden Abbey Tripel");

		// A box ticked while the master switch is off has no effect. The full list and the plain
		// icon return.
		ok(dialog(R.id.tagged));
		shows(ALL);
		assertIcon(R.drawable.ic_action_filter);
	}

	@Test
	public void styleAndRegionSpinners() {
		openBeers();
		AlertDialog dialog = dialog(R.id.enable_item_filters, R.id.style);
		Spinner styles = dialog.findViewById(R.id.style_value), regions = dialog.findViewById(R.id.region_value);
		// The regions are expected in the order the app builds them, which is not alphabetical, so
		// the assertion fixes that order.
		assertEquals(Arrays.asList("American", "German", "Belgian", "British", "French"), choices(regions));
		// Tripel is looked up among the style choices, so the test does not depend on the order of
		// that spinner.
		styles.setSelection(choices(styles).indexOf("Tripel"));
		ok(dialog);
		shows("Golden Abbey Tripel", "Quiet Monk");

		dialog = dialog(R.id.enable_item_filters, R.id.region);
		// The dialog reopens with the style chosen before, so the spinner value carries over
		// between dialogs even when its box is left unticked.
		assertEquals("Tripel", ((Spinner) dialog.findViewById(R.id.style_value)).getSelectedItem());
		((Spinner) dialog.findViewById(R.id.region_value)).setSelection(3);
		ok(dialog);
		shows("Kelp Stout", "Bitter Truth");
	}

	@Test
	public void ibuAbvAndSrmBoundsKeepBeersUpToThem() {
		openBeers();
		AlertDialog dialog = dialog(R.id.enable_item_filters, R.id.ibus);
		// The IBU bound shows 30 before any edit, and confirming keeps beers up to that bound.
		assertEquals("30", text(dialog, R.id.ibus_value));
		ok(dialog);
		shows("Wheat Wave", "Golden Abbey Tripel", "Quiet Monk");

		dialog = dialog(R.id.enable_item_filters, R.id.abv);
		((EditText) dialog.findViewById(R.id.abv_value)).setText("5.0");
		ok(dialog);
		shows("Wheat Wave", "Bitter Truth", "Lagerhead Pils", "Zephyr Session IPA");

		// Kelp Stout, Wheat Wave and Zephyr carry no SRM and take their style's (40, 4, 8).
		dialog = dialog(R.id.enable_item_filters, R.id.srm);
		((EditText) dialog.findViewById(R.id.srm_value)).setText("6");
		ok(dialog);
		// With the style defaults, a bound of 6 keeps Wheat Wave through its default of 4 and
		// drops Kelp Stout at 40 and Zephyr at 8.
		shows("Wheat Wave", "Lagerhead Pils", "Golden Abbey Tripel");

		// An empty bound stays off while the other filters apply.
		dialog = dialog(R.id.enable_item_filters, R.id.ibus, R.id.real_ale);
		((EditText) dialog.findViewById(R.id.ibus_value)).setText("");
		// With the IBU field cleared, only real ale is in effect, giving the same two beers as
		// real ale alone did earlier.
		ok(dialog);
		shows("Kelp Stout", "Bitter Truth");
	}

	@Test
	public void ratingFilterKeepsBeersRatedAboveTheValue() {
		loadFestival();
		long[][] ratings = { { 1001, 5 }, { 1002, 3 }, { 1003, 2 }, { 1004, 1 } };
		for (long[] rating : ratings)
			store(rating[0], "rating", (int) rating[1]);
		openBeers();

		AlertDialog dialog = dialog(R.id.enable_item_filters, R.id.favorites);
		// The rating bound starts at 2 and only ratings strictly above it pass. The ratings 5 and
		// 3 stay, 2 and 1 do not, and the unrated beers are dropped.
		assertEquals("2", text(dialog, R.id.rating_value));
		ok(dialog);
		shows("Harbor IPA", "Kelp Stout");

		dialog = dialog(R.id.enable_item_filters, R.id.favorites);
		((EditText) dialog.findViewById(R.id.rating_value)).setText("3");
		ok(dialog);
		shows("Harbor IPA");
	}

	/** The hub's beer list, once all beers show. */
	private void openBeers() {
		loadFestival();
		activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("event_id", FESTIVAL)).setup().get();
		shadowOf(activity).clickMenuItem(MainActivity.MENU_BASE + MainActivity.SECTION_BEER);
		idle();
		// The list view is taken from the shown item-list fragment so that shown can lay it out
		// and read its rows.
		list = ((ItemListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		shows(ALL);
	}

	/** Opens the dialog from the filter menu item and ticks exactly the given switch and boxes. */
	private AlertDialog dialog(int... ticked) {
		// Menu item 2 is the filter entry, the same item whose icon assertIcon inspects.
		shadowOf(activity).clickMenuItem(2);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int id : TICKS)
			((CompoundButton) dialog.findViewById(id)).setChecked(Arrays.stream(ticked).anyMatch(t -> t == id));
		return dialog;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static List<Object> choices(Spinner spinner) {
		List<Object> choices = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			choices.add(spinner.getAdapter().getItem(i));
		return choices;
	}

	private void assertIcon(int drawable) {
		// The icon is identified by the resource id it was created from, which tells the plain and
		// enabled drawables apart.
		assertEquals(drawable, shadowOf(shadowOf(activity).getOptionsMenu().findItem(2).getIcon()).getCreatedFromResId());
	}

	/** Waits for the list to show the given names, in any order. */
	private void shows(String... names) {
		List<String> expected = new ArrayList<>(Arrays.asList(names));
		Collections.sort(expected);
		try {
			// waitFor retries while the background query refreshes the list. On a timeout,
			// assertEquals reports the expected and actual names instead of a bare timeout error.
			waitFor(() -> shown().equals(expected));
		}
		catch (AssertionError e) {
			assertEquals(expected, shown());
		}
	}

	private List<String> shown() {
		// The height is far above a screen's, so the laid-out rows cover as much of the filtered
		// list as possible.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		// Sorting both lists makes the comparison independent of the list's own row order.
		Collections.sort(names);
		return names;
	}
}
