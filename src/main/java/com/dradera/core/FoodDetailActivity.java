/*
 * Pages through the food items that share the starting item's vendor and item type within an
 * event. onCreate asks the provider for the starting item's vendor, queries the event's items with
 * that vendor and type, and gives the resulting ids to ItemPageAdapter. The pager then opens on
 * the starting item. The adapter keeps each page's live fragment by item id, which lets the share
 * and map menu actions reach the FoodDetailFragment on screen. The map action is offered unless
 * the map_type resource is "none".
 */
package com.dradera.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodDetailActivity extends AppCompatActivity
{
	public static class ItemPageAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * The activity's intent extras; each page gets a copy plus its own item_id.
		 */
		private Bundle bundle;
		/**
		 * Item id to the page fragment that currently exists. Entries are added in getItem and
		 * instantiateItem and removed in destroyItem, so only pages the pager holds are present.
		 */
		private Map<Long,Fragment> map = new HashMap<>();

		List<Long> items;

		public ItemPageAdapter(FragmentManager fm, Bundle bundle, List<Long> items)
		{
			super(fm);
			this.bundle = bundle;
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Fragment getItem(int index)
		{
			Fragment frag = new FoodDetailFragment();
			// Copied so that setting item_id for one page does not change the shared extras or
			// other pages' arguments.
			Bundle args = new Bundle(bundle);
			Long item_id = items.get(index);
			args.putLong("item_id", item_id);
			frag.setArguments(args);
			map.put(item_id, frag);
			return frag;
		}

		// Records the page's fragment, whether getItem made it or it was restored with the pager.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object frag = super.instantiateItem(container, position);
			map.put(items.get(position), (Fragment)frag);
			return frag;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Long item_id = items.get(position);
			map.remove(item_id);
			super.destroyItem(container, position, object);
		}
		
		/**
		 * The long is boxed to a Long for indexOf. The result is -1 when the id is not in the
		 * list.
		 */
		public int getIndex(long item_id) {
			return items.indexOf(item_id);
		}

		/**
		 * Returns null for a page the pager does not currently hold.
		 */
		public Fragment getFragment(int index) {
			Long item_id = items.get(index);
			return map.get(item_id);
		}
	}

	/**
	 * Looks up an item's vendor through /items/<id>. Returns 0 when the query gives no cursor or
	 * no row; the cursor is closed either way.
	 */
	private long getVendorID(long item_id)
	{
		long vendor_id = 0;

		String uri_text = "content://" + getString(R.string.provider_authority) + "/items/" + Long.toString(item_id);
		Uri uri = Uri.parse(uri_text);
		String columns[] =
		{
			"vendor_id"
		};

		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, columns, null, null, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				vendor_id = cursor.getLong(1);
			}
			cursor.close();
		}

		return vendor_id;
	}

	private ItemPageAdapter adapter;
	private ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pager);

		Bundle args = getIntent().getExtras();
		List<Long> items = new ArrayList<>();

		// getExtras returns null when the intent has no extras, so this activity needs them. A
		// missing key reads as 0.
		long event_id = args.getLong("event_id");
		long item_id = args.getLong("item_id");
		String item_type = args.getString("item_type");

		long vendor_id = getVendorID(item_id);

		{
			String uri_text = "content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/items";
			Uri uri = Uri.parse(uri_text);

			String columns[] = new String[0];
			String selection = "vendor_id=?,item_type=?";
			String selectionArgs[] =
					{ Long.toString(vendor_id), item_type };
			String sort_order = null;

			ContentResolver resolver = getContentResolver();
			Cursor item_cursor = resolver.query(uri, columns, selection, selectionArgs, sort_order);

			if (item_cursor != null) {
				while (item_cursor.moveToNext()) {
					// The first column is taken as the item id, in the provider's order.
					Long i = item_cursor.getLong(0);
					items.add(i);
				}

				item_cursor.close();
			}
		}

		adapter = new ItemPageAdapter(getSupportFragmentManager(), args, items);

		ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
		pager.setAdapter(adapter);

		PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.pageIndicator);
		pageIndicator.setViewPager(pager);

		// The index is -1 when the starting item is not among the queried ids.
		int index = adapter.getIndex(item_id);
		pager.setCurrentItem(index);

		// Kept so onOptionsItemSelected can find the page on screen.
		this.pager = pager;

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		int index = 0;
		MenuItem item;

		/* share */
		item = menu.add(Menu.NONE, Menu.FIRST + 1, index, R.string.action_label_share);
		item.setIcon(R.drawable.ic_action_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		/* show on map */
		String map_type = getString(R.string.map_type);
		// The pin action is added unless map_type is exactly "none".
		boolean show_pin = (map_type.compareTo("none") != 0);

		if (show_pin) {
			/* map pin */
			item = menu.add(Menu.NONE, Menu.FIRST + 2, index, R.string.action_label_pin);
			item.setIcon(R.drawable.ic_action_pin);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Menu.FIRST is not added by onCreateOptionsMenu; it is consumed with no action.
		if (id == Menu.FIRST) {
			return true;
		}
		else if (id == Menu.FIRST + 1) {
			/* share */
			FoodDetailFragment frag = (FoodDetailFragment)adapter.getFragment(pager.getCurrentItem());
			frag.share();
			return true;
		}
		else if (id == Menu.FIRST + 2) {
			/* show on map */
			FoodDetailFragment frag = (FoodDetailFragment)adapter.getFragment(pager.getCurrentItem());
			frag.showOnMap();
			return true;
		}
		else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
