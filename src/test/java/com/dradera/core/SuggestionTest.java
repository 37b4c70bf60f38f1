/*
 * Saves three queries through SearchRecentSuggestions and reads them back, filtered by prefix,
 * from ItemSuggestionProvider's suggestion URI.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 23: recent searches come back as suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionTest extends FestivalTestCase {

	/**
	 * Returns the suggestion text of each row matching prefix, which is passed as the single
	 * selection argument. An empty prefix yields every saved query, which is how the test tells
	 * that all three are stored.
	 */
	private static List<String> suggestions(String prefix) {
		Uri uri = Uri.parse("content://" + ItemSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		Cursor c = resolver().query(uri, null, " ? ", new String[] { prefix }, null);
		List<String> texts = new ArrayList<>();
		while (c.moveToNext())
			texts.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c.close();
		return texts;
	}

	@Test
	public void savedQueriesComeBackAsSuggestions() {
		SearchRecentSuggestions recent = new SearchRecentSuggestions(RuntimeEnvironment.getApplication(),
				ItemSuggestionProvider.AUTHORITY, ItemSuggestionProvider.MODE);
		for (String query : new String[] { "stout", "ipa", "saison" })
			recent.saveRecentQuery(query, null);
		// saved on a background thread
		waitFor(() -> suggestions("").size() == 3);
		// Prefix s picks saison and stout but not ipa; comparing sets ignores the provider's
		// order.
		assertEquals(new HashSet<>(Arrays.asList("saison", "stout")), new HashSet<>(suggestions("s")));
	}
}
