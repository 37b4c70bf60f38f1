/*
 * Checks the contest lists behind the vote buttons on the beer, vendor and food screens. The
 * helpers open a screen, click its vote button, and read contest titles from the dialog's
 * cursor-backed list. The first test also picks a contest and follows the vote to the local
 * FestivalServer, including its contests page.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import festival.FestivalServer;

/** Job 16: voting from the vote buttons. */
@RunWith(RobolectricTestRunner.class)
public class VoteTest extends FestivalTestCase {

	/** Clicks the vote button and returns the dialog it shows. */
	private static ListView vote(View button) {
		button.performClick();
		// idle() runs pending main-thread work, so the dialog is up before getLatestDialog reads
		// it.
		idle();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// Reads the adapter, not the child views, so every contest counts even if it is not laid
		// out. Each item is a cursor row with a title column.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			titles.add(row.getString(row.getColumnIndex("title")));
		}
		return titles;
	}

	private static View detailPage(Intent intent, Class<? extends androidx.fragment.app.FragmentActivity> screen) {
		ViewPager pager = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.viewPager);
		Object adapter = pager.getAdapter();
		// Beer and food screens use different ItemPageAdapter classes, so the page fragment is
		// fetched through whichever one the pager holds.
		Fragment f = adapter instanceof ItemDetailActivity.ItemPageAdapter
				? ((ItemDetailActivity.ItemPageAdapter) adapter).getFragment(pager.getCurrentItem())
				: ((FoodDetailActivity.ItemPageAdapter) adapter).getFragment(pager.getCurrentItem());
		return f.getView();
	}

	@Test
	public void aBeersVoteListsItsContestsAndThePostedVoteIsCounted() throws Exception {
		// ANDROID_ID is the device id the vote is posted with, so "x" shows up in the server's
		// record and in the contests query.
		Settings.Secure.putString(resolver(), Settings.Secure.ANDROID_ID, "x");
		loadFestival();
		View beer = detailPage(new Intent().putExtra("event_id", FESTIVAL).putExtra("item_id", 1001L), ItemDetailActivity.class);
		ListView list = vote(beer.findViewById(R.id.vote));
		assertEquals("ended Best Early Beer is not offered", Arrays.asList("Best Beer"), titles(list));

		// Picking the only contest posts the vote. The toast appears at once but the server gets
		// the vote later, so the test waits for the record with device x and item 1001.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		assertEquals("Thanks for voting!", ShadowToast.getTextOfLatestToast());
		waitFor(() -> FestivalServer.votes().contains("100 2 x 1001"));
		// The contests page for device x must count the one vote and report it as this device's
		// choice.
		try (InputStream in = new URL("http://localhost:18765/events/100/contests?device=x").openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("candidate 1001: 1 vote(s)"));
			assertTrue(page, page.contains("Your vote: candidate 1001"));
		}
	}

	@Test
	public void vendorAndFoodVotesListTheirOwnContests() {
		loadFestival();
		Intent vendor = new Intent().putExtra("event_id", FESTIVAL).putExtra("vendor_id", 1L);
		VendorDetailActivity activity = Robolectric.buildActivity(VendorDetailActivity.class, vendor).setup().get();
		assertEquals(Arrays.asList("Best Brewery"), titles(vote(activity.findViewById(R.id.vote))));

		// The food detail screen is reached with item_type Food.
		Intent food = new Intent().putExtra("event_id", FESTIVAL).putExtra("item_id", 1301L).putExtra("item_type", "Food");
		assertEquals(Arrays.asList("Best Cheese Pairing"), titles(vote(detailPage(food, FoodDetailActivity.class).findViewById(R.id.vote))));
	}
}
