/*
 * Checks the map pin offered by the beer, food and vendor detail screens. Each screen's options
 * menu is built by hand and its pin item is selected. The map activity is then started from the
 * intent that fired, and the test checks the listed vendor and where the marker's tip lands on the
 * map image. Two booths have map positions and the food booth has none, so in that case the marker
 * must be hidden. Finally, the map's row reopens the vendor screen marked as called from the map,
 * and that screen's menu drops the pin.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ImageMapTest extends FestivalTestCase {

	private static Intent detail(String key, long id) {
		return new Intent().putExtra("event_id", FESTIVAL).putExtra(key, id);
	}

	/** Selects the screen's pin from the menu it builds and starts the map screen it asks for. */
	private static ImageMapActivity pin(Activity screen, int pin_id) {
		// Filling a RoboMenu through onCreateOptionsMenu lets the test select an item by id
		// without a real action bar.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(pin_id));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageMapActivity.class.getName(), started.getComponent().getClassName());
		ImageMapActivity map = Robolectric.buildActivity(ImageMapActivity.class, started).setup().get();
		idle();
		return map;
	}

	/** Checks the listed vendor row, and the pin's tip at the fractions x, y of the map image, or no mark for NaN. */
	private static void assertMap(ImageMapActivity map, String vendor, String booth, double x, double y) {
		ListView list = map.findViewById(R.id.vendor_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(vendor, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals(booth, ((TextView) list.getChildAt(0).findViewById(R.id.booth)).getText().toString());

		ImageView image = map.findViewById(R.id.map);
		View marker = map.findViewById(R.id.marker);
		// The map image loads in the background, and the marker can only be placed against a drawn
		// image.
		waitFor(() -> image.getDrawable() != null);
		if (Double.isNaN(x)) {
			assertEquals(View.GONE, marker.getVisibility());
			return;
		}
		assertEquals(View.VISIBLE, marker.getVisibility());
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0 && marker.getWidth() > 0);
		// The marker is anchored at its bottom centre. Its left edge plus half its width, measured
		// from the image's left edge, must equal x times the image width, within one pixel. For
		// example, x 0.15 on a 1000 pixel wide image puts the tip 150 pixels in.
		assertEquals(x * image.getWidth(), marker.getX() + marker.getWidth() / 2f - image.getX(), 1);
		// Vertically the tip is the marker's bottom edge, so its full height is added rather than
		// half of it.
		assertEquals(y * image.getHeight(), marker.getY() + marker.getHeight() - image.getY(), 1);
	}

	@Test
	public void pinOnEachDetailScreenShowsTheVendorsBoothOnTheMap() {
		loadFestival();
		// The sample map data places A10 at (0.15, 0.25) and B12 at (0.4, 0.25), and not F1.
		ItemDetailActivity beer = Robolectric.buildActivity(ItemDetailActivity.class, detail("item_id", 1007)).setup().get();
		idle();
		assertMap(pin(beer, 3), "Brasserie Mont Blanche", "A10", 0.15, 0.25);

		Intent food_intent = detail("item_id", 1301).putExtra("item_type", "Food");
		FoodDetailActivity food = Robolectric.buildActivity(FoodDetailActivity.class, food_intent).setup().get();
		idle();
		// The food screen's pin is Menu.FIRST + 2, while the beer screen's is id 3 and the vendor
		// screen's is Menu.FIRST + 1; each screen numbers its own menu.
		assertMap(pin(food, Menu.FIRST + 2), "Pretzel Palace", "F1", Double.NaN, Double.NaN);

		VendorDetailActivity vendor = Robolectric.buildActivity(VendorDetailActivity.class, detail("vendor_id", 1)).setup().get();
		ImageMapActivity map = pin(vendor, Menu.FIRST + 1);
		assertMap(map, "Anchor Point Brewing", "B12", 0.4, 0.25);

		// The row opens the vendor's detail as called from the map, which offers no pin.
		ListView list = map.findViewById(R.id.vendor_list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(VendorDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getLongExtra("vendor_id", 0));
		assertEquals(FESTIVAL, started.getLongExtra("event_id", 0));
		assertEquals("map", started.getStringExtra("caller"));
		VendorDetailActivity from_map = Robolectric.buildActivity(VendorDetailActivity.class, started).setup().get();
		RoboMenu menu = new RoboMenu(from_map);
		from_map.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(Menu.FIRST));
		// Opened from the map, the vendor screen keeps its Menu.FIRST item but must not offer
		// Menu.FIRST + 1, the pin it offered above.
		assertNull(menu.findItem(Menu.FIRST + 1));
	}
}
