/*
 * Drives the festival hub activity through its sections and checks the fragment, arguments and
 * content of each against the sample festival from the local server. Each hub is started with an
 * event id and the event_list flag, the way the list screen starts it. Sections are opened by
 * clicking options-menu items and then draining the main looper. Section lists are waited on until
 * they reach a row count, then laid out so their rows can be read. One test cuts the network to
 * check that the menu fills in once data arrives late.
 */
package com.dradera.core;

import static com.dradera.core.MainActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HubTest extends FestivalTestCase {

	static Intent intent(long event_id) {
		// Both extras match what EventListActivityTest expects the list screen to send, so the hub
		// here starts as it would from that screen.
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("event_id", event_id).putExtra("event_list", true);
	}

	/** The hub for an event, started as EventListActivity starts it, with the event loaded. */
	static MainActivity hub(long event_id) {
		MainActivity hub = Robolectric.buildActivity(MainActivity.class, intent(event_id)).setup().get();
		// setup returns before the event's data is loaded. Waiting until a provider query finds
		// the name row makes later assertions see the loaded event, not an empty screen.
		waitFor(() -> count("events/" + event_id, "name") > 0);
		return hub;
	}

	static void open(MainActivity hub, int section) {
		// Section menu item ids are MENU_BASE plus the section constant. idle then runs whatever
		// the click posted to the main looper before the caller inspects the screen.
		shadowOf(hub).clickMenuItem(MENU_BASE + section);
		idle();
	}

	/** The section's list once it shows n rows, laid out so its rows exist. */
	static ListView rows(MainActivity hub, int n) {
		ListView list = hub.findViewById(android.R.id.list);
		// The adapter can still be null until the section's data arrives, so it is checked before
		// its rows are counted.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		return layout(list);
	}

	static ListView layout(ListView list) {
		// The height is far above a phone screen's, so more rows get child views than a
		// screen-high layout would give, and getChildAt reaches rows further down.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 8000);
		return list;
	}

	static String header(View row) {
		TextView header = row.findViewById(R.id.separator);
		// Returns null for a hidden separator, so callers can tell a row without a header from one
		// whose header text is empty.
		return header.getVisibility() == View.VISIBLE ? header.getText().toString() : null;
	}

	/** Types into the section's search box, as the user does. */
	static void search(MainActivity hub, String text) {
		search(hub, text, false);
	}

	static void search(MainActivity hub, String text, boolean submit) {
		((SearchView) shadowOf(hub).getOptionsMenu().findItem(1).getActionView()).setQuery(text, submit);
		idle();
	}

	@Test
	public void hubReachesEverySectionWithItsEventAndGoesBackUp() {
		MainActivity hub = hub(FESTIVAL);
		// Steps through every constant from SECTION_HOME to SECTION_ABOUT, so it relies on the
		// sections being numbered one after another in that range.
		for (int section = SECTION_HOME; section <= SECTION_ABOUT; section++) {
			open(hub, section);
			Fragment shown = hub.getSupportFragmentManager().findFragmentById(android.R.id.content);
			// The schedule is expected to be the only section hosted by the framework fragment
			// manager; every other section lives in the support manager. So for each section
			// exactly one of the two lookups must be non-null.
			android.app.Fragment schedule = hub.getFragmentManager().findFragmentById(android.R.id.content);
			assertEquals(section == SECTION_SCHEDULE, schedule instanceof EventListFragment);
			assertEquals(section == SECTION_SCHEDULE, shown == null);
			assertEquals(FESTIVAL, (shown != null ? shown.getArguments() : schedule.getArguments()).getLong("event_id"));
			if (shown instanceof ItemListFragment) {
				ItemListFragment list = (ItemListFragment) shown;
				// Indexed from SECTION_BEER, this assumes each item-list section lies within five
				// places of SECTION_BEER. Beer, spirit and wine carry their item type, and the
				// last two places carry none.
				assertEquals(new String[] { "Beer", "Spirit", "Wine", null, null }[section - SECTION_BEER], list.getArguments().getString("itemType"));
				assertEquals(section == SECTION_TODO, list.m_tagged);
				assertEquals(section == SECTION_FAVORITES, list.m_favorites);
			}
		}
		// The loop ends on SECTION_ABOUT, so the About fragment is the one still shown.
		assertTrue(hub.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AboutFragment);
		assertNotNull(shadowOf(hub).getOptionsMenu().findItem(MENU_BASE + SECTION_WINE));

		// The ended festival serves beer only; its menu lists the beer list once its data arrives.
		ConnectivityManager cm = (ConnectivityManager) hub.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the second hub starts without data for event 90, so its menu is
		// first built without the beer entry. Restoring the network afterwards lets the load go
		// through.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity winter = Robolectric.buildActivity(MainActivity.class, intent(90)).setup().get();
		Menu menu = shadowOf(winter).getOptionsMenu();
		assertNull(menu.findItem(MENU_BASE + SECTION_BEER));
		shadowOf(cm).setActiveNetworkInfo(network);
		waitFor(() -> count("events/90", "name") > 0);
		idle();
		// The same Menu object fetched before the data arrived is checked again, so the hub is
		// expected to add the beer entry to that menu when the load completes.
		assertNotNull(menu.findItem(MENU_BASE + SECTION_BEER));
		assertNull(menu.findItem(MENU_BASE + SECTION_WINE));

		// android.R.id.home is the action-bar up button, and clicking it is expected to finish the
		// hub.
		shadowOf(hub).clickMenuItem(android.R.id.home);
		assertTrue(hub.isFinishing());
	}

	@Test
	public void homeShowsTheEventItsContactButtonsAndSponsors() {
		MainActivity hub = hub(FESTIVAL);
		ImageView logo = hub.findViewById(R.id.logo);
		// The logo is fetched in the background; the wait ends only when the drawable holds a
		// bitmap 64 pixels wide.
		waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64);
		View home = hub.findViewById(android.R.id.content);
		assertEquals("Summer Beer Festival", text(home, R.id.name));
		assertEquals("Riverside Park", text(home, R.id.place));
		// startsWith leaves room for whatever text follows the date range.
		assertTrue(text(home, R.id.date).startsWith("Jun 12, 2027 - Jun 13, 2027"));
		assertTrue(text(home, R.id.description).startsWith("Two days of craft beer"));

		int[] buttons = { R.id.web, R.id.email, R.id.facebook, R.id.twitter };
		String[] urls = { "https://summerbeerfest.example/", "mailto:info@summerbeerfest.example",
				"http://www.facebook.com/SummerBeerFest", "http://www.twitter.com/SummerBeerFest" };
		// Index 1, the e-mail button, must fire ACTION_SENDTO with a mailto URI, and the other
		// buttons fire ACTION_VIEW. getNextStartedActivity removes each intent as it reads it, so
		// every iteration sees only its own button's intent.
		for (int i = 0; i < 4; i++) {
			hub.findViewById(buttons[i]).performClick();
			Intent fired = shadowOf(hub).getNextStartedActivity();
			assertEquals(i == 1 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, fired.getAction());
			assertEquals(urls[i], fired.getDataString());
		}
		assertEquals(View.GONE, hub.findViewById(R.id.instagram).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.snapchat).getVisibility());

		WebView sponsors = hub.findViewById(R.id.sponsors);
		assertEquals(View.VISIBLE, sponsors.getVisibility());
		// Sponsors are rendered as HTML passed to loadDataWithBaseURL. Each sponsor is a linked
		// image whose source points at the local server's port.
		String html = shadowOf(sponsors).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<a href='http://rivercitybank.example/'><img src='http://localhost:18765/images/sponsor1.png'></a>"));
		assertTrue(html.contains("<a href='https://glassworks.example/'><img src='http://localhost:18765/images/sponsor3.png'></a>"));
	}

	@Test
	public void venuesSearchAndShowTheVenueWithItsEventsAndMap() {
		MainActivity hub = hub(FESTIVAL);
		open(hub, SECTION_VENUES);
		// The query is typed before the list is read, so the single row has to come from the
		// filtered results, not the full venue list.
		search(hub, "hall");
		ListView list = rows(hub, 1);
		assertEquals("Main Hall", text(list.getChildAt(0), android.R.id.text1));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent started = shadowOf(hub).getNextStartedActivity();

		VenueDetailActivity venue = Robolectric.buildActivity(VenueDetailActivity.class, started).setup().get();
		View screen = venue.findViewById(android.R.id.content);
		assertEquals("Main Hall", text(screen, R.id.venueName));
		assertEquals("100 River Road, Building A", text(screen, R.id.venueAddress));
		Spanned contacts = (Spanned) ((TextView) venue.findViewById(R.id.venueContacts)).getText();
		// Collects the URL of every URLSpan in the contacts text, so the checks work whatever
		// order the web, mail and phone links appear in. The joined string also serves as the
		// failure message.
		String links = Arrays.toString(Arrays.stream(contacts.getSpans(0, contacts.length(), URLSpan.class)).map(URLSpan::getURL).toArray());
		assertTrue(links, links.contains("http://riversidegrounds.example/main-hall"));
		assertTrue(links, links.contains("mailto:mainhall@riversidegrounds.example"));
		// Only the tel scheme is checked, so the exact phone number formatting is not fixed by
		// this test.
		assertTrue(links, links.contains("tel:"));

		ListView events = layout(venue.findViewById(R.id.venueEvents));
		// getCount counts adapter rows even if fewer have been laid out.
		assertEquals(4, events.getCount());
		assertEquals("Opening Toast", text(events.getChildAt(0), android.R.id.text1));
		events.performItemClick(events.getChildAt(0), 0, events.getItemIdAtPosition(0));
		Intent detail = shadowOf(venue).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(102, detail.getLongExtra("event_id", 0));

		Button map = null;
		// The map button is found as the last Button among the window's touchable views. Another
		// Button placed after it in the layout would be picked instead.
		for (View v : venue.getWindow().getDecorView().getTouchables())
			if (v instanceof Button)
				map = (Button) v;
		map.performClick();
		// The geo intent comes wrapped in an outer intent, the way a chooser wraps it, so it is
		// read from EXTRA_INTENT. Its query is the URL-encoded address followed by the venue name
		// in parentheses.
		Intent geo = shadowOf(venue).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("geo:0,0?q=100%20River%20Road%2C%20Building%20A(Main%20Hall)", geo.getDataString());
	}

	@Test
	public void contestsPageIsTheEventsForThisDevice() {
		// Setting ANDROID_ID before the hub starts fixes the device value that the contests URL
		// must carry.
		Settings.Secure.putString(resolver(), Settings.Secure.ANDROID_ID, "device42");
		MainActivity hub = hub(FESTIVAL);
		open(hub, SECTION_CONTESTS);
		WebView web = hub.findViewById(R.id.webView);
		assertEquals("http://localhost:18765/events/100/contests?device=device42", shadowOf(web).getLastLoadedUrl());
	}

	private static String faq(MainActivity hub) {
		WebView web = hub.findViewById(R.id.webView);
		// Only non-empty HTML ends the wait, so a load with empty data does not count as the FAQ
		// being shown.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && !shadowOf(web).getLastLoadDataWithBaseURL().data.isEmpty());
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void faqShowsQuestionsAndEscapedAnswersAlsoWhenRecreated() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent(FESTIVAL)).setup();
		loadFestival();
		open(controller.get(), SECTION_FAQ);
		String html = faq(controller.get());
		assertTrue(html.startsWith("<h3>Can I bring children?</h3><p>Yes, until 6 pm."));
		// Answers must have <, & and > escaped as entities, while the question and paragraph tags
		// stay as raw HTML.
		assertTrue(html.contains("<p>Tasters are &lt; 5 oz &amp; full pours are &gt; 12 oz.</p>"));
		assertTrue(html.contains("<h3>Is there parking?</h3>"));

		// a turned screen shows the same answers
		controller.recreate();
		assertEquals(html, faq(controller.get()));
	}

	@Test
	public void aboutLoadsTheEventsPageAndDradera() {
		MainActivity hub = hub(FESTIVAL);
		open(hub, SECTION_ABOUT);
		// About is expected to load the event's web address directly as a URL, not as HTML data.
		assertEquals("https://summerbeerfest.example/", shadowOf((WebView) hub.findViewById(R.id.webView)).getLastLoadedUrl());
		hub.findViewById(R.id.dradera).performClick();
		Intent fired = shadowOf(hub).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fired.getAction());
		// The expected target is read from the draderaWebSite string resource, so the test keeps
		// passing if that string changes.
		assertEquals(hub.getString(R.string.draderaWebSite), fired.getDataString());
	}
}
