/*
 * Exercises the detail pagers for beer, spirit and wine items and for food against the sample
 * festival. Each test opens a screen for one item id, reaches a page's fragment view through the
 * pager adapter, and checks the fields shown. Ratings are set by synthetic touches on the star
 * view. Each rating must be stored in the provider and must also reach the ratings recorded by the
 * local server. Tagging, the vendor and notes links, and the share menus after a recreate are
 * checked as well.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import festival.FestivalServer;

/** Jobs 12 and 13: item detail for beer, spirit and wine, and food detail. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest extends FestivalTestCase {

	@Before
	public void device() {
		// The posted rating carries the device id, so fixing it to x lets rate predict the exact
		// string the server records. Loading the festival first makes every detail screen open on
		// data that is already there.
		Settings.Secure.putString(resolver(), Settings.Secure.ANDROID_ID, "x");
		loadFestival();
	}

	private static ItemDetailActivity open(long itemId) {
		Intent intent = new Intent().putExtra("event_id", FESTIVAL).putExtra("item_id", itemId);
		return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
	}

	private static View page(Activity activity, int position) {
		ViewPager pager = activity.findViewById(R.id.viewPager);
		// Selecting the page first makes the pager create that page's fragment before its view is
		// asked for.
		pager.setCurrentItem(position);
		// The two screens use different adapter classes with the same getFragment method, so the
		// cast is chosen by the adapter's type.
		Fragment f = pager.getAdapter() instanceof ItemDetailActivity.ItemPageAdapter
				? ((ItemDetailActivity.ItemPageAdapter) pager.getAdapter()).getFragment(position)
				: ((FoodDetailActivity.ItemPageAdapter) pager.getAdapter()).getFragment(position);
		return f.getView();
	}

	/** Touches the n-th star of the page's rating view, as a finger would, and checks it is stored and posted. */
	private static void rate(View root, long itemId, int stars) {
		View view = root.findViewById(R.id.rating);
		// Finds the centre of the chosen star, assuming five square stars of side h spread across
		// the width with equal gaps. The gap is (width - 5h) / 4, and star n starts at (n - 1)(h +
		// gap). For example, width 500 and h 80 give a gap of 25, so star 4 is centred at 3 × 105
		// + 40 = 355.
		float h = view.getHeight(), x = (stars - 1) * (h + (view.getWidth() - 5 * h) / 4) + h / 2;
		long t = SystemClock.uptimeMillis();
		// A DOWN followed by an UP at the same point makes a complete tap. Both events share the
		// down time t, and the UP comes 50 ms later.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, h / 2, 0));
		// The provider is read right after the UP with no wait, so the rating must be stored while
		// the touch is handled. The post to the server, by contrast, is waited for.
		assertEquals(stars, read("items/" + itemId, "rating"));
		// The server is expected to record each post as item id, device id and stars separated by
		// spaces, for example 1001 x 4.
		String posted = itemId + " x " + stars;
		waitFor(() -> FestivalServer.ratings().contains(posted));
	}

	@Test
	public void beerShowsItsFieldsStoresRatingAndTagAndLinksToVendorAndNotes() {
		ItemDetailActivity activity = open(1001);
		ViewPager pager = activity.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		View root = page(activity, 0);
		assertEquals("Harbor IPA", text(root, R.id.name));
		assertEquals("American IPA", text(root, R.id.style));
		assertEquals("Anchor Point Brewing", text(root, R.id.vendorName));
		assertEquals("Booth B12", text(root, R.id.booth));
		assertEquals("6.8%", text(root, R.id.abv));
		assertEquals("1.064", text(root, R.id.og));
		assertEquals("7", text(root, R.id.srm));
		assertEquals(View.VISIBLE, root.findViewById(R.id.tapTimeLayout).getVisibility());
		assertEquals("Piney, resinous and bitter.", text(root, R.id.description));
		assertEquals(View.VISIBLE, root.findViewById(R.id.vote).getVisibility());

		rate(root, 1001, 4);

		root.findViewById(R.id.tagged).performClick();
		// The tag is read back through the provider. Then a fresh screen for the same item must
		// show the tag button selected, which shows the tag was persisted and not just toggled in
		// the view.
		assertEquals(1, read("events/100/items/1001", "tagged"));
		assertTrue(page(open(1001), 0).findViewById(R.id.tagged).isSelected());

		root.findViewById(R.id.vendorName).performClick();
		Intent vendor = shadowOf(activity).getNextStartedActivity();
		assertEquals(VendorDetailActivity.class.getName(), vendor.getComponent().getClassName());
		assertEquals(1, vendor.getLongExtra("vendor_id", 0));
		assertEquals(FESTIVAL, vendor.getLongExtra("event_id", 0));

		// the notes of the page swiped to are for that page's item
		View second = page(activity, 1);
		assertEquals("Kelp Stout", text(second, R.id.name));
		second.findViewById(R.id.notes).performClick();
		Intent notes = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotesActivity.class.getName(), notes.getComponent().getClassName());
		assertEquals(1002, notes.getLongExtra("item_id", 0));
		assertEquals(FESTIVAL, notes.getLongExtra("event_id", 0));
	}

	@Test
	public void aCancelledTouchKeepsTheRating() {
		// The stored rating of 4 is the starting point, so if the cancelled touch on the first
		// star took effect, the rating would read 1.
		store(1001, "rating", 4);
		RatingView stars = page(open(1001), 0).findViewById(R.id.rating);
		float h = stars.getHeight();
		long t = SystemClock.uptimeMillis();
		// a scroll that the screen takes over cancels the touch
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, h / 2, h / 2, 0));
		// ACTION_CANCEL arrives when a parent takes over the gesture. The view must drop the
		// pending change both on screen and in the provider.
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, h / 2, h / 2, 0));
		assertEquals(4, stars.getRating());
		assertEquals(4, read("items/1001", "rating"));
	}

	@Test
	public void detailMenusReachTheShownPageAfterTheScreenIsRecreated() {
		Intent intent = new Intent().putExtra("event_id", FESTIVAL).putExtra("item_id", 1001L);
		// The activity is recreated before the menu is used, so the share item must still reach
		// the page shown after the rebuild.
		ItemDetailActivity item = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().recreate().get();
		// Menu id 2 is the item screen's share entry, while the food screen uses Menu.FIRST + 1.
		shadowOf(item).clickMenuItem(2);
		// The share intent is wrapped, so the inner intent is read from EXTRA_INTENT. Its text
		// starts with Tasting for this beer and with Eating for the food below.
		Intent shared = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tasting Harbor IPA from Anchor Point Brewing"));

		// The same intent is reused, keeping event_id and adding the food item and its type.
		intent.putExtra("item_id", 1301L).putExtra("item_type", "Food");
		FoodDetailActivity food = Robolectric.buildActivity(FoodDetailActivity.class, intent).setup().recreate().get();
		shadowOf(food).clickMenuItem(Menu.FIRST + 1);
		Intent share = shadowOf(food).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Eating Pretzel Twist from Pretzel Palace"));
	}

	@Test
	public void spiritAndWineShowTheirFieldsAndStoreTheirRating() {
		View spirit = page(open(1101), 0);
		assertEquals("Copper Reserve Bourbon", text(spirit, R.id.name));
		assertEquals("Whiskey", text(spirit, R.id.style));
		assertEquals("Copper Still Distillery", text(spirit, R.id.vendorName));
		assertEquals("Booth C2", text(spirit, R.id.booth));
		assertEquals("92", text(spirit, R.id.proof));
		assertEquals("4.0", text(spirit, R.id.age));
		assertEquals("Caramel, vanilla and oak.", text(spirit, R.id.description));
		rate(spirit, 1101, 2);

		View wine = page(open(1201), 0);
		assertEquals("Estate Pinot Noir", text(wine, R.id.name));
		assertEquals("Pinot Noir", text(wine, R.id.style));
		assertEquals("Vine Hill Winery", text(wine, R.id.vendorName));
		assertEquals("Booth C7", text(wine, R.id.booth));
		assertEquals("2021", text(wine, R.id.vintage));
		assertEquals("Dundee Hills", text(wine, R.id.region));
		assertEquals("Red cherry and forest floor.", text(wine, R.id.description));
		rate(wine, 1201, 5);
	}

	@Test
	public void foodShowsNameBoothPriceAndDescriptionAndStoresRating() {
		Intent intent = new Intent().putExtra("event_id", FESTIVAL).putExtra("item_id", 1301L).putExtra("item_type", "Food");
		FoodDetailActivity activity = Robolectric.buildActivity(FoodDetailActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.viewPager);
		// The food pager holds two pages. The current position is read back rather than assumed,
		// since the opened item need not be on page 0.
		assertEquals(2, pager.getAdapter().getCount());
		View root = page(activity, pager.getCurrentItem());
		assertEquals("Pretzel Twist", text(root, R.id.name));
		assertEquals("Pretzel Palace", text(root, R.id.vendorName));
		assertEquals("Booth F1", text(root, R.id.booth));
		assertEquals("6.50", text(root, R.id.price));
		assertEquals("Giant soft pretzel with mustard.", text(root, R.id.description));
		assertEquals(View.VISIBLE, root.findViewById(R.id.vote).getVisibility());
		rate(root, 1301, 3);
	}
}
