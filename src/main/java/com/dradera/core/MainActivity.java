package com.dradera.core;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The event hub: shows one section of the event given in "event_id" at a time, chosen from the
 * action bar's menu. The schedule is a framework fragment, the other sections androidx ones.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Sections index LABELS and equal menu id minus MENU_BASE. Beer, spirit and wine must stay at
	 * 3–5 to match ITEM_TYPES, and 3–7 all go to ItemListFragment.
	 */
	static final int SECTION_HOME = 0, SECTION_SCHEDULE = 1, SECTION_VENDORS = 2, SECTION_BEER = 3,
			SECTION_SPIRIT = 4, SECTION_WINE = 5, SECTION_TODO = 6, SECTION_FAVORITES = 7,
			SECTION_VENUES = 8, SECTION_FAQ = 9, SECTION_CONTESTS = 10, SECTION_ABOUT = 11;
	/** Menu ids are the section plus this, clear of the ids the sections' own menus use. */
	static final int MENU_BASE = 100;
	/**
	 * One label per section, in section order. LABELS.length is the section count.
	 */
	private static final int[] LABELS = { R.string.section_home, R.string.section_schedule,
			R.string.title_vendors, R.string.beers, R.string.spirits, R.string.wines, R.string.tag,
			R.string.section_favorites, R.string.section_venues, R.string.section_faq,
			R.string.section_contests, R.string.section_about };
	/** Item types by section; ItemListFragment handles these three. */
	private static final List<String> ITEM_TYPES = Arrays.asList("Beer", "Spirit", "Wine");
	/**
	 * Both fragment managers share this container, so show clears each of them.
	 */
	private static final int CONTAINER = android.R.id.content;

	private long event_id;
	/** The action bar shows the menu as prepared, so it is prepared again once the event loads. */
	private final ContentObserver loaded = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			invalidateOptionsMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		event_id = getIntent().getLongExtra("event_id", 0);
		getActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("event_list", false));
		// With notifyForDescendants false, only changes notified on the event's own URI re-prepare
		// the menu.
		getContentResolver().registerContentObserver(Uri.parse("content://" + getString(R.string.provider_authority) + "/events/" + event_id), false, loaded);
		// After recreation the fragment managers restore what was showing, so only a fresh start
		// shows home.
		if (savedInstanceState == null)
			show(SECTION_HOME);
	}

	@Override
	protected void onDestroy() {
		// This undoes the registration in onCreate, so the observer doesn't outlive the activity.
		getContentResolver().unregisterContentObserver(loaded);
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The event's item types are known only once its data has loaded, so the sections are
		// listed anew each time the menu is prepared.
		menu.removeGroup(1);
		// Null gives no types, and then beer, spirit and wine are all left out.
		String types = FBApplication.getEventData(this, event_id, "item_types");
		List<String> event_types = Arrays.asList(types != null ? types.split(",") : new String[0]);
		for (int section = 0; section < LABELS.length; section++) {
			// The range checks come first, so ITEM_TYPES is indexed only for sections 3–5.
			// Example: "Beer,Wine" hides Spirits.
			if (section < SECTION_BEER || section > SECTION_WINE || event_types.contains(ITEM_TYPES.get(section - SECTION_BEER)))
				menu.add(1, MENU_BASE + section, MENU_BASE + section, LABELS[section]);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is shown only when started from the event list, and it just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Ids outside this range belong to the sections' own menus and are passed on.
		if (item.getItemId() >= MENU_BASE && item.getItemId() < MENU_BASE + LABELS.length) {
			show(item.getItemId() - MENU_BASE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces whatever section is showing with the given one.
	 */
	void show(int section) {
		setTitle(LABELS[section]);
		Bundle args = new Bundle();
		args.putLong("event_id", event_id);

		// The schedule lives in the framework manager and the rest in the support one, so
		// whichever is showing is removed from its own manager.
		android.app.Fragment schedule = getFragmentManager().findFragmentById(CONTAINER);
		if (schedule != null)
			getFragmentManager().beginTransaction().remove(schedule).commit();
		Fragment current = getSupportFragmentManager().findFragmentById(CONTAINER);
		if (current != null)
			getSupportFragmentManager().beginTransaction().remove(current).commit();

		if (section == SECTION_SCHEDULE) {
			EventListFragment fragment = new EventListFragment();
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().add(CONTAINER, fragment).commit();
			return;
		}

		Fragment fragment;
		if (section == SECTION_HOME)
			fragment = new HomeFragment();
		else if (section == SECTION_VENDORS)
			fragment = new VendorListFragment();
		else if (section >= SECTION_BEER && section <= SECTION_FAVORITES) {
			ItemListFragment list = new ItemListFragment();
			if (section <= SECTION_WINE)
				args.putString("itemType", ITEM_TYPES.get(section - SECTION_BEER));
			list.m_tagged = section == SECTION_TODO;
			list.m_favorites = section == SECTION_FAVORITES;
			fragment = list;
		}
		else if (section == SECTION_VENUES)
			fragment = new VenueListFragment();
		else if (section == SECTION_FAQ)
			fragment = new FaqFragment();
		else if (section == SECTION_CONTESTS)
			fragment = new ContestsFragment();
		else
			fragment = new AboutFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commit();
	}
}
