/*
 * Tests the content provider's festival data against the stub server and the app's cached file.
 * They cover which data a query sees first, when a newer server version replaces the cache, that a
 * broken download leaves the file in place, how nested JSON is read, and how beer styles, ratings
 * and notes come back through queries and the export. Tests that seed the cache or stored ratings
 * do so before their first query, which starts the load.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest extends FestivalTestCase {

	private static String name() {
		Cursor c = resolver().query(uri("events/100"), new String[] { "name" }, null, null, null);
		// Column 0 is the row id, so the name is column 1; null means there is no row yet, as
		// while the data is still loading.
		String name = c != null && c.moveToNext() ? c.getString(1) : null;
		if (c != null)
			c.close();
		return name;
	}

	/** Leaves festival 100's data file in the app's cache, with the given version and name. */
	private static void cache(int version, String name) throws Exception {
		// replaceFirst takes a regex: any spaces after the colon match, and only the first
		// data_version is changed.
		String json = new String(Files.readAllBytes(Paths.get("stubs/data/events/100.json")), "UTF-8")
				.replace("\"Summer Beer Festival\"", "\"" + name + "\"")
				.replaceFirst("\"data_version\": *3", "\"data_version\": " + version);
		// Mode 0 is MODE_PRIVATE, which overwrites any file of that name in the app's files
		// directory.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("100.json", 0)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	@Test
	public void cachedDataShowsFirstAndANewerVersionReplacesIt() throws Exception {
		cache(2, "Cached Festival");
		final List<String> changes = new ArrayList<String>();
		// With notifyForDescendants false, only changes notified on events/100 itself are
		// recorded, each as the name a query returns at that moment.
		resolver().registerContentObserver(uri("events/100"), false, new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				changes.add(name());
			}
		});

		// The first query starts the load; the cached file is read at once.
		assertNull(name());
		assertEquals("Cached Festival", name());

		// The server's version 3 differs, so the data is downloaded with an "updating" toast and
		// the open lists are told to reload.
		waitFor(() -> "Summer Beer Festival".equals(name()));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.updating), ShadowToast.getTextOfLatestToast());
		assertTrue(changes.contains("Summer Beer Festival"));
	}

	@Test
	public void cachedDataOfTheServersVersionIsKept() throws Exception {
		cache(3, "Cached Festival");
		name();
		// A fixed wait is used rather than waitFor, since the expected result is that nothing
		// changes, and no condition can signal that.
		Thread.sleep(1000);
		idle();
		assertEquals("Cached Festival", name());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aDownloadCutShortKeepsTheCachedFile() throws Exception {
		cache(2, "Cached Festival");
		server.createContext("/events/100.json", exchange -> {
			// A length of 0 makes HttpServer send a chunked body, so the client has no fixed
			// length to check; the flush delivers the partial JSON before the thrown IOException
			// drops the connection.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"event\": {".getBytes("UTF-8"));
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		try {
			name();
			waitFor(() -> ShadowToast.shownToastCount() > 0);
			finishBackgroundTasks();
		} finally {
			// Removed in finally so the handler goes even if the wait fails.
			server.removeContext("/events/100.json");
		}
		String cached = new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("100.json").toPath()), "UTF-8");
		assertTrue(cached.contains("Cached Festival"));
	}

	@Test
	public void firstItemQueryOfACachedFestivalSortsByVendor() throws Exception {
		cache(3, "Summer Beer Festival");
		// Sorted by vendor, the cached festival's first item row belongs to the vendor whose name
		// sorts first.
		Cursor items = resolver().query(uri("events/100/items"), new String[] { "vendor" }, null, null, "vendor");
		assertTrue(items.moveToFirst());
		assertEquals("Anchor Point Brewing", items.getString(1));
		items.close();
	}

	@Test
	public void nestedVendorsGiveTheEventTheirItemsAndSubEventsKnowTheirParent() throws Exception {
		DradeRa data = new DradeRa();
		data.parse("{\"vendors\": [{\"id\": 5, \"name\": \"Orchard\", \"location_id\": 0, \"item_types\": [], \"contact_methods\": [],"
				+ " \"items\": [{\"id\": 7, \"name\": \"Dry Cider\", \"item_type\": \"Cider\"}, {\"id\": 8, \"name\": \"Orchard Pale\", \"item_type\": \"Beer\"}]}],"
				+ " \"events\": [{\"id\": 1, \"name\": \"Fest\", \"data_version\": 1, \"start\": \"2027-06-12T10:00:00.000Z\", \"end\": \"2027-06-13T22:00:00.000Z\","
				+ " \"vendors\": [{\"id\": 6, \"name\": \"Hall\", \"location_id\": 0, \"item_types\": [\"Beer\"], \"contact_methods\": [],"
				+ " \"items\": [{\"id\": 9, \"name\": \"Hall Lager\", \"item_type\": \"Beer\"}]}],"
				+ " \"events\": [{\"event\": {\"id\": 2, \"name\": \"Talk\", \"data_version\": 1}}]}]}");
		// an item of a type the app doesn't know is left out, and the rest of the file is read
		assertEquals(1, data.getVendorById(5).getItems().size());
		// Item 9 belongs to a vendor nested inside the event, yet lookups by id and by the key
		// "9", Item's id in decimal, both find it.
		assertEquals("Hall Lager", data.getItemById(9).getName());
		assertEquals("Hall Lager", data.getItemByKey("9").getName());
		// The sub-event is wrapped in an "event" object, and parsing still links it to event 1 as
		// its parent.
		assertEquals(1, data.getEventById(2).getParentEvent().getId());
	}

	@Test
	public void beerStylesAndExportOfRatedOrNotedItems() {
		loadFestival();
		Cursor styles = resolver().query(uri("styles/beer"), new String[] { "name", "region" }, null, null, null);
		List<String> names = new ArrayList<String>();
		// Columns 1 and 2 are name and region, after the row id.
		while (styles.moveToNext())
			names.add(styles.getString(1) + "/" + styles.getString(2));
		styles.close();
		assertTrue(names.contains("American IPA/American"));
		assertTrue(names.contains("Tripel/Belgian"));

		ContentValues rating = new ContentValues();
		rating.put("rating", 4);
		resolver().insert(uri("events/100/items/1007"), rating);
		ContentValues note = new ContentValues();
		note.put("note", "Try with the pretzel");
		resolver().insert(uri("events/100/items/1001"), note);

		Cursor export = resolver().query(uri("events/100/export_items"), new String[] { "name", "vendor", "rating", "note" }, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (export.moveToNext())
			rows.add(export.getString(1) + "|" + export.getString(2) + "|" + export.getInt(3) + "|" + export.getString(4));
		export.close();
		// Grouped by vendor: Anchor Point Brewing before Brasserie Mont Blanche.
		assertEquals("[Harbor IPA|Anchor Point Brewing|0|Try with the pretzel, Golden Abbey Tripel|Brasserie Mont Blanche|4|null]", rows.toString());

		// put replaces the note in the reused ContentValues with an empty one; that item drops out
		// and only the rated item stays, so the count is 1.
		note.put("note", "");
		resolver().insert(uri("events/100/items/1001"), note);
		assertEquals(1, count("events/100/export_items", "name"));
	}

	@Test
	public void ratingStoredInAnEarlierRunIsExported() throws Exception {
		cache(3, "Summer Beer Festival");
		// The preference key is the item's key, "1004", and commit writes synchronously, so the
		// rating is stored before the festival loads.
		RuntimeEnvironment.getApplication().getSharedPreferences("fb_ratings", 0).edit().putInt("1004", 3).commit();
		loadFestival();
		Cursor export = resolver().query(uri("events/100/export_items"), new String[] { "name", "rating" }, null, null, null);
		assertTrue(export.moveToNext());
		assertEquals("Bitter Truth", export.getString(1));
		assertEquals(3, export.getInt(2));
		export.close();
	}
}
