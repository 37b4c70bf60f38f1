/*
 * Opens VendorDetailActivity for vendor 1, a brewery, and for vendor 6, a food stand, and checks
 * what each shows. Item rows sit under per-type labels, and only the labels for types the vendor
 * sells are visible. The tests also follow the web, tag, row and share actions to the intents they
 * start or the provider value they write.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: vendor detail. */
@RunWith(RobolectricTestRunner.class)
public class VendorDetailTest extends FestivalTestCase {

	private static VendorDetailActivity open(long vendorId) {
		// The screen needs both the event id and the vendor id.
		Intent intent = new Intent().putExtra("event_id", FESTIVAL).putExtra("vendor_id", vendorId);
		return Robolectric.buildActivity(VendorDetailActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheBreweryWithItsBeersStoresTheTagAndShares() {
		loadFestival();
		VendorDetailActivity activity = open(1);
		// The decor view holds the whole window, so text() finds views anywhere in it.
		View root = activity.getWindow().getDecorView();
		assertEquals("Anchor Point Brewing", text(root, R.id.name));
		assertEquals("Astoria, OR", text(root, R.id.place));
		assertEquals("Brewery", text(root, R.id.classification));
		assertEquals("Booth B12", text(root, R.id.booth));
		assertEquals("Middle row, look for the blue anchor flag", text(root, R.id.booth_description));
		assertEquals("Coastal brewery known for hoppy ales and a sturdy stout.", text(root, R.id.description));
		LinearLayout beers = activity.findViewById(R.id.beer_items);
		// Vendor 1 lists three beers, and its spirits, wine and food labels stay hidden.
		assertEquals(3, beers.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.beer_items_label).getVisibility());
		for (int label : new int[] { R.id.spirits_items_label, R.id.wine_items_label, R.id.food_items_label })
			assertEquals(View.GONE, activity.findViewById(label).getVisibility());
		activity.findViewById(R.id.web).performClick();
		assertEquals("https://anchorpoint.example/", shadowOf(activity).getNextStartedActivity().getDataString());

		// the tag button reaches onTag through android:onClick in vendor_detail
		activity.findViewById(R.id.tagged).performClick();
		assertEquals(1, read("events/100/vendors/1", "tagged"));
		// A fresh activity reads the stored flag back, so the tag survives reopening.
		assertTrue(open(1).findViewById(R.id.tagged).isSelected());

		View row = beers.getChildAt(0);
		assertEquals("Harbor IPA", text(row, R.id.name));
		// A beer row opens ItemDetailActivity with the event, item id 1001 and item type Beer.
		row.performClick();
		Intent item = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(FESTIVAL, item.getLongExtra("event_id", 0));
		assertEquals(1001, item.getLongExtra("item_id", 0));
		assertEquals("Beer", item.getStringExtra("item_type"));

		// Menu.FIRST is the share item. The chooser's EXTRA_INTENT holds text naming the vendor,
		// the booth and a handle.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Visiting Anchor Point Brewing at booth B12 @AnchorPointBrew", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aFoodStandShowsOnlyFoodAndItsRowsOpenFoodDetail() {
		loadFestival();
		VendorDetailActivity activity = open(6);
		LinearLayout food = activity.findViewById(R.id.food_items);
		assertEquals(2, food.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.food_items_label).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.beer_items_label).getVisibility());

		// Rows are found by name rather than by position, so the check does not depend on the
		// order of the two food items.
		for (int i = 0; i < 2; i++) {
			View row = food.getChildAt(i);
			if (text(row, R.id.name).equals("Pretzel Twist"))
				row.performClick();
		}
		// A food row opens FoodDetailActivity rather than ItemDetailActivity, with type Food.
		Intent item = shadowOf(activity).getNextStartedActivity();
		assertEquals(FoodDetailActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(FESTIVAL, item.getLongExtra("event_id", 0));
		assertEquals(1301, item.getLongExtra("item_id", 0));
		assertEquals("Food", item.getStringExtra("item_type"));
	}
}
