/*
 * Shows a swipeable set of detail pages for the items one vendor offers at an event, opening on
 * the item whose id came in the launching intent. onCreate looks up that item's vendor through the
 * content provider, queries the event's items filtered by that vendor, leaves out those typed
 * "Food", and hands parallel id and type lists to ItemPageAdapter. The adapter builds a detail
 * fragment matched to each page's type and keeps a map from item id to live fragment. The share
 * and pin menu actions use that map to reach the fragment on the visible page, so they depend on
 * adapter and pager having been set in onCreate.
 */
package com.dradera.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemDetailActivity extends AppCompatActivity
{
    /**
     * Set in onCreate; the menu handlers read it to find the fragment of the visible page.
     */
    private ItemPageAdapter adapter;
    private ViewPager pager;
    /**
     * Queries the single-item URI for the vendor column and takes the value from the first row
     * only; returns 0 when the cursor is null or empty, and onCreate then uses that 0 as its
     * vendor filter.
     */
    private long getVendorID(long item_id)
    {
        Uri u = Uri.parse("content://" + getString(R.string.provider_authority) + "/items" + "/" + Long.toString(item_id));
        String[] fields = { "vendor_id" };

        ContentResolver r = this.getContentResolver();

        Cursor cursor = r.query(u, fields, null, null, null);
        long vendor_id = 0;

        if (cursor != null)
        {
            // The break means only the first row is read, even if the URI matched several.
            while (cursor.moveToNext())
            {
                vendor_id = cursor.getLong(1);
                break;
            }

            cursor.close();
        }

        return vendor_id;
    }
    /**
     * Same query pattern as getVendorID, but returns null instead of 0 when there is no row.
     */
    private String getItemType(long item_id)
    {
        Uri u = Uri.parse("content://" + getString(R.string.provider_authority) + "/items" + "/" + Long.toString(item_id));
        String[] fields = { "item_type" };

        ContentResolver r = this.getContentResolver();

        Cursor cursor = r.query(u, fields, null, null, null);
        String item_type = null;

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                item_type = cursor.getString(1);
                break;
            }

            cursor.close();
        }

        return item_type;
    }
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        // These two lists stay parallel: index i in both describes the same page, and the adapter
        // relies on that alignment.
        ArrayList<Long> vendorItems = new ArrayList<Long>();
        ArrayList<String> vendorItemTypes = new ArrayList<String>();

        long event_id = extras.getLong("event_id");
        long item_id = extras.getLong("item_id");
        // The item's own vendor decides the set of pages, so the pager holds that vendor's items
        // at this event.
        long vendor_id = getVendorID(item_id);

        Uri u;
        u = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/items");
        String selection = "vendor_id=?";
        String[] selectionArgs = { Long.toString(vendor_id) };
        String[] fields = { "item_type" };

        ContentResolver r = this.getContentResolver();

        Cursor cursor = r.query(u, fields, selection, selectionArgs, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                long id = cursor.getLong(0);
                String type = cursor.getString(1);

                // A Food row is skipped in both lists together, which keeps their indices aligned.
                if (!type.equals("Food"))
                {
                    vendorItems.add(id);
                    vendorItemTypes.add(type);
                }
            }

            cursor.close();
        }

        adapter = new ItemPageAdapter(getSupportFragmentManager(), extras, vendorItems, vendorItemTypes);

        pager = (ViewPager)findViewById(R.id.viewPager);
        pager.setAdapter(adapter);

        PageIndicator indicator = (PageIndicator)findViewById(R.id.pageIndicator);
        indicator.setViewPager(pager);

        // getIndex returns -1 when the opened item is not among the pages, for example when it was
        // filtered out as Food.
        int currentItem = adapter.getIndex(item_id);

        pager.setCurrentItem(currentItem);
    }

    /**
     * Pages are created on demand by the superclass, which calls getItem only when it has no saved
     * fragment for a position.
     */
    public static class ItemPageAdapter extends FragmentStatePagerAdapter
    {
        List<Long> items;
        List<String> types;
        private Bundle bundle;
        /**
         * Item id to the fragment currently attached for it; filled in getItem and
         * instantiateItem, emptied in destroyItem.
         */
        private Map<Long, Fragment> map = new HashMap<Long, Fragment>();

        public ItemPageAdapter(FragmentManager fm, Bundle bundle, List<Long> items, List<String> types)
        {
            super(fm);

            this.bundle = bundle;
            this.items = items;
            this.types = types;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment e = null;

            // The type string picks the fragment class; a type other than Beer, Spirit or Wine
            // leaves e null, and null is returned.
            String type = types.get(position);

            if (type.equals("Beer"))
            {
                e = new BeerDetailFragment();
            }
            else if (type.equals("Spirit"))
            {
                e = new SpiritDetailFragment();
            }
            else if (type.equals("Wine"))
            {
                e = new WineDetailFragment();
            }

            if (e != null)
            {
                // Copies the activity's extras so each page also gets event_id, then overrides
                // item_id; with extras item_id=7 and page 2 holding item 12, that page's arguments
                // carry item_id=12.
                Bundle resultBundle = new Bundle(bundle);
                Long item = items.get(position);
                resultBundle.putLong("item_id", item);
                e.setArguments(resultBundle);
                map.put(item, e);
            }

            return e;
        }

        /**
         * Records the page's fragment, whether getItem made it or it was restored with the pager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object e = super.instantiateItem(container, position);
            map.put(items.get(position), (Fragment)e);
            return e;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The mapping is dropped before the superclass releases the fragment, so getFragment
            // returns null for a page that is no longer attached.
            Long item = items.get(position);
            map.remove(item);
            super.destroyItem(container, position, object);
        }

        /**
         * The long is boxed to Long and indexOf compares by value; -1 when absent.
         */
        public int getIndex(long item)
        {
            return items.indexOf(item);
        }

        /**
         * Returns null when the page at this position has no attached fragment.
         */
        public Fragment getFragment(int position)
        {
            Long item = items.get(position);
            return map.get(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 2 and 3 are the ones onOptionsItemSelected dispatches to share and showOnMap.
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_label_share).setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The pin action is added for any map type except exactly "none".
        if (getString(R.string.map_type).compareTo("none") != 0)
        {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.action_label_pin).setIcon(R.drawable.ic_action_pin).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
                return true;
            // Casts the visible page's fragment to ItemDetailFragment; this relies on
            // instantiateItem having registered it in the adapter's map.
            case 2:
                ((ItemDetailFragment)adapter.getFragment(pager.getCurrentItem())).share();
                return true;
            case 3:
                ((ItemDetailFragment)adapter.getFragment(pager.getCurrentItem())).showOnMap();
                return true;

            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
